/*
 * Passes false to the settings dialog's save on any action event; SaveAndCloseListener is
 * identical except that it passes true.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveDialogListener
        implements ActionListener {

    final SettingsDialog dialog;

    SaveDialogListener(SettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        dialog.save(false);
    }
}
