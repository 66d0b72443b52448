/*
 * Keeps the Firefox profile path field's colour current by asking the Firefox panel to recompute
 * it after any kind of document change.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class ProfilePathDocumentListener implements DocumentListener {

    final ProxySettingsPanel.MozillaFirefoxPanel firefoxPanel;
    final ProxySettingsPanel proxyPanel;

    ProfilePathDocumentListener(final ProxySettingsPanel.MozillaFirefoxPanel firefoxPanel, final ProxySettingsPanel proxyPanel) {
        this.firefoxPanel = firefoxPanel;
        this.proxyPanel = proxyPanel;
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        // Attribute changes are handled like inserts and removals, so all three callbacks trigger
        // the same recolouring.
        firefoxPanel.updateProfilePathColor();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        firefoxPanel.updateProfilePathColor();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        firefoxPanel.updateProfilePathColor();
    }
}
