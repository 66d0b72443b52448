/*
 * Each time the root certificate settings panel is shown, this listener pushes the proxy
 * configuration's current SSL root certificate into it, so changes made while the panel was hidden
 * appear there.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ProxyConfiguration;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class RootSSLCertificateVisibilityAdapter extends ComponentAdapter {

  final ProxyConfiguration configuration;
  final RootSSLCertificateSettingsPanel panel;

  RootSSLCertificateVisibilityAdapter(RootSSLCertificateSettingsPanel panel, ProxyConfiguration configuration) {
    super();
    this.panel = panel;
    this.configuration = configuration;
  }

  @Override
  public void componentShown(ComponentEvent e) {
    panel.setRootCertificate(configuration.getSSLRootCertificate());
  }

}
