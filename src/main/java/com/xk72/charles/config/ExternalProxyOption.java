/*
 * Lets the generic import and export code read and write the external proxy settings on either a
 * CharlesConfiguration or a CharlesExport. The four overrides take and return a plain
 * Configuration. They delegate to typed helpers that call the matching getter or setter on the
 * holder, with a cast to ExternalProxyConfiguration on the way in.
 */
package com.xk72.charles.config;

import com.xk72.charles.config.ConfigurationImportExport.AbstractOption;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;

class ExternalProxyOption extends AbstractOption {

    /**
     * Holds the outer argument given to the constructor.
     */
    final ConfigurationImportExport configurationImportExport;

    ExternalProxyOption(ConfigurationImportExport outer, String name, Class<ExternalProxyConfiguration> type) {
        super(name, type);
        configurationImportExport = outer;
    }

    public ExternalProxyConfiguration getExternalProxyConfiguration(CharlesExport charlesExport) {
        return charlesExport.getExternalProxyConfiguration();
    }

    public void setExternalProxyConfiguration(CharlesExport charlesExport, ExternalProxyConfiguration configuration) {
        charlesExport.setExternalProxyConfiguration(configuration);
    }

    public ExternalProxyConfiguration getExternalProxyConfiguration(CharlesConfiguration charlesConfiguration) {
        return charlesConfiguration.getExternalProxyConfiguration();
    }

    public void setExternalProxyConfiguration(CharlesConfiguration charlesConfiguration, ExternalProxyConfiguration externalProxyConfiguration) {
        charlesConfiguration.setExternalProxyConfiguration(externalProxyConfiguration);
    }

    /**
     * A param of a different Configuration subtype throws ClassCastException here, while null is
     * handed on unchanged.
     */
    @Override
    public void set(CharlesConfiguration target, Configuration param) {
        setExternalProxyConfiguration(target, (ExternalProxyConfiguration) param);
    }

    @Override
    public Configuration get(CharlesConfiguration source) {
        return getExternalProxyConfiguration(source);
    }

    /**
     * Same cast and null behaviour as the configuration overload, for the export holder.
     */
    @Override
    public void set(CharlesExport target, Configuration param) {
        setExternalProxyConfiguration(target, (ExternalProxyConfiguration) param);
    }

    @Override
    public  Configuration get(CharlesExport source) {
        return getExternalProxyConfiguration(source);
    }
}
