/*
 * Handles clicks on the SSL proxying item by negating decryptSSL on the proxy configuration and
 * then asking the proxy manager to apply the configuration.
 */
package com.xk72.charles.gui.menus;

import com.renleto.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SslProxyingToggleListener implements ActionListener {

    final ProxyConfiguration configuration;
    final CharlesContext context;
    final ProxyMenu menu;

    SslProxyingToggleListener(ProxyMenu proxyMenu, ProxyConfiguration proxyConfiguration, CharlesContext charlesContext) {
        this.menu = proxyMenu;
        this.configuration = proxyConfiguration;
        this.context = charlesContext;
    }

    public void actionPerformed(ActionEvent event) {
        configuration.setDecryptSSL(!configuration.isDecryptSSL());
        // Runs after the flip, so any read of the configuration during the apply sees the new
        // decryptSSL value.
        context.getProxyManager().applyProxyConfiguration();
    }

}
