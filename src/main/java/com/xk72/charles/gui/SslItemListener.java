package com.xk72.charles.gui;

import com.renleto.ProxyManager;
import com.xk72.charles.config.ProxyConfiguration;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Sets SSL decryption from the toolbar toggle and reapplies the proxy configuration so running
 * proxies take up the change.
 */
class SslItemListener implements ItemListener {
    final ProxyConfiguration configuration;
    final ProxyManager proxyManager;
    final ToolBarFactory toolBar;

    SslItemListener(ToolBarFactory toolBar, ProxyConfiguration configuration, ProxyManager proxyManager) {
        this.toolBar = toolBar;
        this.configuration = configuration;
        this.proxyManager = proxyManager;
    }

    public void itemStateChanged(ItemEvent itemevent) {
        // Any state other than SELECTED counts as off.
        boolean selected = itemevent.getStateChange() == ItemEvent.SELECTED;
        // The button also follows outside changes, so nothing is done when the state already
        // matches.
        if (configuration.isDecryptSSL() != selected) {
            configuration.setDecryptSSL(selected);
            // Runs after the flag is set, so the proxy configuration is reapplied with the new
            // value.
            proxyManager.applyProxyConfiguration();
        }
    }
}
