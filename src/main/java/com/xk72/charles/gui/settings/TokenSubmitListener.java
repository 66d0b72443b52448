package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

/**
 * Takes the token pasted into the authorization dialog: the panel shows it as authorized and the
 * token is saved at once, like a deauthorization.
 */
class TokenSubmitListener implements ActionListener {
    final AuthorizeAction action;
    final JTextField tokenTextField;

    TokenSubmitListener(final AuthorizeAction action, final JTextField tokenTextField) {
        this.action = action;
        this.tokenTextField = tokenTextField;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Trimmed so that whitespace picked up while pasting does not become part of the token.
        final String token = tokenTextField.getText().trim();
        // An empty token would only show the authorize prompt again, so nothing is changed.
        if (token.length() > 0) {
            action.panel.showToken(token);
            action.panel.saveAuth();
        }
    }
}
