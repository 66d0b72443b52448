/*
 * Bridges the client SSL certificate settings to the generic option contract, so one instance can
 * move them either way between a live CharlesConfiguration and a CharlesExport. The get overrides
 * return the holder's field as a plain Configuration. The set overrides cast back to
 * ClientSSLCertificatesConfiguration and route through the typed helpers, which only forward to
 * the holder.
 */
package com.xk72.charles.config;

import com.xk72.charles.config.ConfigurationImportExport.AbstractOption;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;

class ClientSslCertificatesOption extends AbstractOption {

    /**
     * Holds the outer argument given to the constructor.
     */
    final ConfigurationImportExport configurationImportExport;

    ClientSslCertificatesOption(ConfigurationImportExport outer, String name, Class<ClientSSLCertificatesConfiguration> type) {
        super(name, type);
        configurationImportExport = outer;
    }

    public ClientSSLCertificatesConfiguration getClientSSLCertificatesConfiguration(CharlesExport charlesExport) {
        return charlesExport.getClientSSLCertificatesConfiguration();
    }

    public void setClientSSLCertificatesConfiguration(CharlesExport charlesExport, ClientSSLCertificatesConfiguration configuration) {
        charlesExport.setClientSSLCertificatesConfiguration(configuration);
    }

    public ClientSSLCertificatesConfiguration getClientSSLCertificatesConfiguration(CharlesConfiguration charlesConfiguration) {
        return charlesConfiguration.getClientSSLCertificatesConfiguration();
    }

    public void setClientSSLCertificatesConfiguration(CharlesConfiguration charlesConfiguration, ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration) {
        charlesConfiguration.setClientSSLCertificatesConfiguration(clientSSLCertificatesConfiguration);
    }

    /**
     * The cast rejects any other Configuration subtype with ClassCastException, and a null param
     * reaches the holder's setter as null.
     */
    @Override
    public void set(CharlesConfiguration target, Configuration param) {
        setClientSSLCertificatesConfiguration(target, (ClientSSLCertificatesConfiguration) param);
    }

    @Override
    public Configuration get(CharlesConfiguration source) {
        return getClientSSLCertificatesConfiguration(source);
    }

    /**
     * The export side applies the same cast before storing, so a value read by get on one holder
     * can be passed straight into set on the other.
     */
    @Override
    public void set(CharlesExport target, Configuration param) {
        setClientSSLCertificatesConfiguration(target, (ClientSSLCertificatesConfiguration) param);
    }

    @Override
    public  Configuration get(CharlesExport source) {
        return getClientSSLCertificatesConfiguration(source);
    }
}
