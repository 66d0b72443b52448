/*
 * Opens a fixed help page about creating access tokens in the system browser through
 * BrowserLauncher whenever the action fires, without looking at the event's details.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.xk72.util.BrowserLauncher;

class OpenHelpActionListener implements ActionListener {
    final AuthorizeAction owner;

    OpenHelpActionListener(AuthorizeAction anonymousClass1) {
        this.owner = anonymousClass1;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        BrowserLauncher.open("https://help.github.com/enterprise/2.3/user/articles/creating-an-access-token-for-command-line-use/");
    }
}
