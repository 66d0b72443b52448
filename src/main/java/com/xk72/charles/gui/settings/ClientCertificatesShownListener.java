/*
 * Refreshes the client certificate table each time the watched component is shown, by loading the
 * certificates currently held in the configuration into the panel's table model.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ClientSSLCertificatesConfiguration;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ClientCertificatesShownListener
        extends ComponentAdapter {

    final ClientSSLCertificatesConfiguration configuration;
    final ClientSSLCertificatesSettingsPanel panel;

    ClientCertificatesShownListener(ClientSSLCertificatesSettingsPanel panel, ClientSSLCertificatesConfiguration configuration) {
        this.panel = panel;
        this.configuration = configuration;
    }

    @Override
    public void componentShown(ComponentEvent e) {
        // Reloading on every show picks up configuration changes made while the panel was hidden.
        panel.tableModel.setCertificates(configuration.getCertificates());
    }
}
