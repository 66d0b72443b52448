/*
 * Action handler that ticks the SOCKS proxy checkbox of a proxies panel and then applies SOCKS
 * proxy mode to its parent's Windows, macOS and Firefox panels in turn.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SocksEnableListener implements ActionListener {
    final ProxySettingsPanel proxySettingsPanel;
    final ProxySettingsPanel$ProxiesPanel proxiesPanel;

    SocksEnableListener(ProxySettingsPanel$ProxiesPanel panel, ProxySettingsPanel settingsPanel) {
        proxiesPanel = panel;
        proxySettingsPanel = settingsPanel;
    }

    public void actionPerformed(ActionEvent e) {
        // setSelected changes the box without firing its own action listeners.
        proxiesPanel.enableSOCKSProxy.setSelected(true);
        proxiesPanel.setSocksProxyMode(proxiesPanel.parent.windowsPanel);
        proxiesPanel.setSocksProxyMode(proxiesPanel.parent.macOSXPanel);
        proxiesPanel.setSocksProxyMode(proxiesPanel.parent.mozillaFirefoxPanel);
    }
}
