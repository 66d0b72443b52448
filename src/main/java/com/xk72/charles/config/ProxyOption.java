/*
 * Connects the proxy settings to the generic option contract so they can be copied between a
 * CharlesConfiguration and a CharlesExport. Reads return the holder's ProxyConfiguration as a
 * plain Configuration. Writes cast back to ProxyConfiguration and call the holder's setter through
 * the typed helpers.
 */
package com.xk72.charles.config;

import com.xk72.charles.config.ConfigurationImportExport.AbstractOption;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;

class ProxyOption extends AbstractOption {

    /**
     * Holds the outer argument given to the constructor.
     */
    final ConfigurationImportExport configurationImportExport;

    ProxyOption(ConfigurationImportExport outer, String name, Class<ProxyConfiguration> type) {
        super(name, type);
        configurationImportExport = outer;
    }

    public ProxyConfiguration getProxyConfiguration(CharlesExport charlesExport) {
        return charlesExport.getProxyConfiguration();
    }

    public void setProxyConfiguration(CharlesExport charlesExport, ProxyConfiguration configuration) {
        charlesExport.setProxyConfiguration(configuration);
    }

    public ProxyConfiguration getProxyConfiguration(CharlesConfiguration charlesConfiguration) {
        return charlesConfiguration.getProxyConfiguration();
    }

    public void setProxyConfiguration(CharlesConfiguration charlesConfiguration, ProxyConfiguration proxyConfiguration) {
        charlesConfiguration.setProxyConfiguration(proxyConfiguration);
    }

    /**
     * A non-ProxyConfiguration param throws ClassCastException here, while null reaches the
     * holder's setter.
     */
    @Override
    public void set(CharlesConfiguration target, Configuration param) {
        setProxyConfiguration(target, (ProxyConfiguration) param);
    }

    @Override
    public Configuration get(CharlesConfiguration source) {
        return getProxyConfiguration(source);
    }

    /**
     * The export side uses the same cast, so a value from get on either holder fits set on the
     * other.
     */
    @Override
    public void set(CharlesExport target, Configuration param) {
        setProxyConfiguration(target, (ProxyConfiguration) param);
    }

    @Override
    public  Configuration get(CharlesExport source) {
        return getProxyConfiguration(source);
    }
}
