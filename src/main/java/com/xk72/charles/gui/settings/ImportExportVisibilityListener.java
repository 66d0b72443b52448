/*
 * Shows the import/export controls only while the settings dialog's selected panel is an
 * ImportExportPanel, and re-checks this on every change event.
 */
package com.xk72.charles.gui.settings;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ImportExportVisibilityListener
        implements ChangeListener {

    final JPanel panel;
    final SettingsDialog dialog;

    ImportExportVisibilityListener(SettingsDialog dialog, JPanel panel) {
        this.dialog = dialog;
        this.panel = panel;
    }

    @Override
    public void stateChanged(final ChangeEvent e) {
        final SettingsPanel selectedPanel = dialog.getSelectedPanel();
        // instanceof yields false for null, so the controls are hidden when no panel is selected.
        panel.setVisible(selectedPanel instanceof ImportExportPanel);
    }
}
