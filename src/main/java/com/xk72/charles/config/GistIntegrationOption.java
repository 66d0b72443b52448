/*
 * Wraps the GistIntegrationConfiguration field of both CharlesConfiguration and CharlesExport
 * behind the generic option interface, so a copy between them needs only get on the source and set
 * on the target. The typed helpers call the holder's own accessor. The overrides supply the cast
 * from Configuration on writes and widen the result back on reads.
 */
package com.xk72.charles.config;

import com.xk72.charles.config.ConfigurationImportExport.AbstractOption;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;

class GistIntegrationOption extends AbstractOption {

    /**
     * Holds the outer argument given to the constructor.
     */
    final ConfigurationImportExport configurationImportExport;

    GistIntegrationOption(ConfigurationImportExport outer, String name, Class<GistIntegrationConfiguration> type) {
        super(name, type);
        configurationImportExport = outer;
    }

    public GistIntegrationConfiguration getGistIntegrationConfiguration(CharlesExport charlesExport) {
        return charlesExport.getGistIntegrationConfiguration();
    }

    public void setGistIntegrationConfiguration(CharlesExport charlesExport, GistIntegrationConfiguration configuration) {
        charlesExport.setGistIntegrationConfiguration(configuration);
    }

    public GistIntegrationConfiguration getGistIntegrationConfiguration(CharlesConfiguration charlesConfiguration) {
        return charlesConfiguration.getGistIntegrationConfiguration();
    }

    public void setGistIntegrationConfiguration(CharlesConfiguration charlesConfiguration, GistIntegrationConfiguration gistIntegrationConfiguration) {
        charlesConfiguration.setGistIntegrationConfiguration(gistIntegrationConfiguration);
    }

    /**
     * Casting here means a value of another Configuration subtype throws ClassCastException
     * instead of being stored, while null passes to the setter.
     */
    @Override
    public void set(CharlesConfiguration target, Configuration param) {
        setGistIntegrationConfiguration(target, (GistIntegrationConfiguration) param);
    }

    @Override
    public Configuration get(CharlesConfiguration source) {
        return getGistIntegrationConfiguration(source);
    }

    /**
     * Writes to the export with the same cast rule, so get on one holder and set on the other move
     * the same object.
     */
    @Override
    public void set(CharlesExport target, Configuration param) {
        setGistIntegrationConfiguration(target, (GistIntegrationConfiguration) param);
    }

    @Override
    public  Configuration get(CharlesExport source) {
        return getGistIntegrationConfiguration(source);
    }
}
