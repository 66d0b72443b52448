/*
 * Opens a help dialog for the settings page that is currently selected, titled after that panel
 * and showing its help text or a fallback message.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.HelpJDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowHelpListener
        implements ActionListener {

    final SettingsDialog dialog;

    ShowHelpListener(SettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The selected panel must exist here, because getHelp and getTitle are called on it
        // without a null check.
        final SettingsPanel panel = dialog.getSelectedPanel();
        String help = panel.getHelp();
        // Null and empty help both fall back to the placeholder, so the dialog never opens with an
        // empty body.
        if (help == null || help.length() == 0)
            help = "No help is available.";
        // A panel titled "Viewers" gives the dialog title "Viewers Help".
        HelpJDialog helpDialog = new HelpJDialog(dialog, panel.getTitle()
                + " Help");
        helpDialog.setBody(help);
        helpDialog.setVisible(true);
    }
}
