/*
 * Closes the given settings dialog whenever an action event arrives; the event itself is never
 * inspected.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogActionListener
        implements ActionListener {

    final SettingsDialog dialog;

    DialogActionListener(SettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        dialog.closeDialog();
    }
}
