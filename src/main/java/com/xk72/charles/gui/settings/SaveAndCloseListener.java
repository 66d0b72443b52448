/*
 * Passes true to the settings dialog's save on any action event; SaveDialogListener is identical
 * except that it passes false.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveAndCloseListener
        implements ActionListener {

    final SettingsDialog dialog;

    SaveAndCloseListener(SettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        dialog.save(true);
    }
}
