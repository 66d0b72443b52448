/*
 * Lets the user pick a Firefox profile directory from a directory-only file chooser that opens at
 * the path currently typed in the panel. The choice is written back to the path field and the
 * panel's form is refreshed.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

class ChooseProfilePathListener implements ActionListener {

    final ProxySettingsPanel.MozillaFirefoxPanel firefoxPanel;
    final ProxySettingsPanel proxyPanel;

    ChooseProfilePathListener(final ProxySettingsPanel.MozillaFirefoxPanel firefoxPanel, final ProxySettingsPanel proxyPanel) {
        this.firefoxPanel = firefoxPanel;
        this.proxyPanel = proxyPanel;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        JFileChooser fc = new JFileChooser(firefoxPanel.profilePath.getText());
        fc.setDialogTitle("Choose the Mozilla Firefox profiles directory or a specific profile");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // Cancelling or closing the dialog leaves the typed path and the form as they were; only
        // an approved choice is applied.
        int result = fc.showOpenDialog(firefoxPanel);
        if (result == JFileChooser.APPROVE_OPTION) {
            firefoxPanel.profilePath.setText(fc.getSelectedFile().getAbsolutePath());
            firefoxPanel.updateForm();
        }
    }

}
