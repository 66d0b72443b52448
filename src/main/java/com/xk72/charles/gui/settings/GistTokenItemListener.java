/*
 * Enables the enterprise URL field only while the item is selected, and when a token is saved it
 * schedules a warning on alternate changes.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

class GistTokenItemListener implements ItemListener {
    final GistIntegrationSettingsPanel panel;
    private boolean tokenPrompted;

    GistTokenItemListener(final GistIntegrationSettingsPanel panel) {
        this.panel = panel;
        this.tokenPrompted = true;
    }

    public void itemStateChanged(final ItemEvent e) {
        panel.enterpriseURL.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
        final String token = panel.token.getText();
        if (token != null && !token.isEmpty()) {
            // The flag flips on each change while a token exists and starts at true, so changes 1,
            // 3 and 5 warn while changes 2 and 4 don't.
            if (this.tokenPrompted) {
                this.tokenPrompted = false;
                SwingUtilities.invokeLater(new TokenWarningRunnable(this));
            }
            else {
                this.tokenPrompted = true;
            }
        }
    }
}
