/*
 * Builds the four SSL settings pages once, when the group is created, and hands them out in a
 * fixed order: proxying, server certificates, client certificates, root certificate.
 */
package com.xk72.charles.gui.settings;

public class SslSettingsGroup {
    private final SSLProxyingPanel sslProxyingPanel = new SSLProxyingPanel();
    
    private final ServerSSLCertificatesSettingsPanel serverSSLCertificatesPanel = new ServerSSLCertificatesSettingsPanel();
    private final ClientSSLCertificatesSettingsPanel clientSSLCertificatesPanel = new ClientSSLCertificatesSettingsPanel();
    private final RootSSLCertificateSettingsPanel rootSSLCertificatePanel = new RootSSLCertificateSettingsPanel();

    public SettingsPanel[] getPanels() {
        // Each call returns a new array that holds the same four page objects.
        return new SettingsPanel[] {
            sslProxyingPanel,
            serverSSLCertificatesPanel,
            clientSSLCertificatesPanel,
            rootSSLCertificatePanel};
    }
}
