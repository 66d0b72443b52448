/*
 * Whenever the action fires, passes each of the three platform sub-panels held by the proxy
 * settings panel, Windows, macOS and Mozilla Firefox, to the proxies panel's setHttpProxyMode, one
 * call each.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sets each platform proxy tab to use the HTTP proxy rather than SOCKS.
 */
class HttpProxyModeListener implements ActionListener {
    final ProxySettingsPanel$ProxiesPanel proxiesPanel;
    final ProxySettingsPanel proxySettingsPanel;

    HttpProxyModeListener(ProxySettingsPanel$ProxiesPanel panel, ProxySettingsPanel settingsPanel) {
        proxiesPanel = panel;
        proxySettingsPanel = settingsPanel;
    }

    public void actionPerformed(ActionEvent e) {
        proxiesPanel.setHttpProxyMode(proxySettingsPanel.windowsPanel);
        proxiesPanel.setHttpProxyMode(proxySettingsPanel.macOSXPanel);
        proxiesPanel.setHttpProxyMode(proxySettingsPanel.mozillaFirefoxPanel);
    }
}
