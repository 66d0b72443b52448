/*
 * Copies the select-all box's selected state to each enabled child option box, then marks the
 * select-all box clean.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectAllItemListener implements ItemListener {
    final ImportExportDialog.SelectAllCheckBox box;

    SelectAllItemListener(final ImportExportDialog.SelectAllCheckBox box) {
        this.box = box;
    }

    public void itemStateChanged(final ItemEvent e) {
        final boolean selected = this.box.isSelected();
        for (final ImportExportDialog.OptionCheckBox optionCheckBox : this.box.children) {
            // Disabled options keep whatever selection they had, so select-all never changes them.
            if (optionCheckBox.isEnabled())
                optionCheckBox.setSelected(selected);
        }
        this.box.setClean();
    }
}
