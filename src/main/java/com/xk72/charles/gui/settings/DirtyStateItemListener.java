/*
 * On each item change, asks the select-all box whether it is dirty and calls setDirty or setClean
 * to match that answer, which re-applies its current state.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DirtyStateItemListener implements ItemListener {
    final ImportExportDialog.SelectAllCheckBox box;

    DirtyStateItemListener(final ImportExportDialog.SelectAllCheckBox box) {
        this.box = box;
    }

    public void itemStateChanged(final ItemEvent e) {
        if (box.isDirty()) {
            box.setDirty();
        } else {
            box.setClean();
        }
    }
}
