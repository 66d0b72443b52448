/*
 * Deauthorize button action: it clears the token and restores the authorize prompt, then saveAuth
 * stores the now-empty token as null and saves the configuration at once.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DeauthorizeAction extends AbstractAction {

    final GistIntegrationSettingsPanel panel;

    DeauthorizeAction(final GistIntegrationSettingsPanel panel, final String name) {
        super(name);
        this.panel = panel;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Must run before saveAuth, which reads the cleared label text.
        this.panel.showAuthorizePrompt();
        this.panel.saveAuth();
    }

}
