package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ProxyConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Fills the proxies tab with the default proxy settings; they apply when the dialog is saved.
 */
class RestoreDefaultsListener implements ActionListener {
    final ProxySettingsPanel$ProxiesPanel proxiesPanel;
    final ProxySettingsPanel proxySettingsPanel;

    RestoreDefaultsListener(ProxySettingsPanel$ProxiesPanel panel, ProxySettingsPanel settingsPanel) {
        proxiesPanel = panel;
        proxySettingsPanel = settingsPanel;
    }

    public void actionPerformed(ActionEvent e) {
        // A new ProxyConfiguration carries the defaults; it is loaded into the tab only, and
        // nothing is saved here.
        proxiesPanel.loadConfiguration(new ProxyConfiguration());
        // Refreshes the enabled state of every tab for the restored values.
        proxySettingsPanel.actionPerformed(e);
    }
}
