/*
 * Shows an information dialog, parented to the listener's Gist settings panel, telling the user
 * that a saved token works only for the current server; it is run later on the event thread.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import javax.swing.JOptionPane;

class TokenWarningRunnable implements Runnable {
    final GistTokenItemListener listener;

    TokenWarningRunnable(GistTokenItemListener listener) {
        this.listener = listener;
    }

    public void run() {
        ExtendedJOptionPane.showMessage(listener.panel, "You have a saved authorisation token for your current GitHub server.  This token will not be valid for other GitHub installations.", "GitHub Authorization", JOptionPane.INFORMATION_MESSAGE);
    }
}
