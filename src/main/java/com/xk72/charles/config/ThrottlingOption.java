/*
 * Moves the throttling settings between a live CharlesConfiguration and a CharlesExport through
 * the generic option get and set. The typed helpers are thin forwards to each holder's throttling
 * accessor. The overrides add a cast to ThrottlingConfiguration on writes and return the field as
 * a plain Configuration on reads.
 */
package com.xk72.charles.config;

import com.xk72.charles.config.ConfigurationImportExport.AbstractOption;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;

class ThrottlingOption extends AbstractOption {

    /**
     * Holds the outer argument given to the constructor.
     */
    final ConfigurationImportExport configurationImportExport;

    ThrottlingOption(ConfigurationImportExport outer, String name, Class<ThrottlingConfiguration> type) {
        super(name, type);
        configurationImportExport = outer;
    }

    public ThrottlingConfiguration getThrottlingConfiguration(CharlesExport charlesExport) {
        return charlesExport.getThrottlingConfiguration();
    }

    public void setThrottlingConfiguration(CharlesExport charlesExport, ThrottlingConfiguration configuration) {
        charlesExport.setThrottlingConfiguration(configuration);
    }

    public ThrottlingConfiguration getThrottlingConfiguration(CharlesConfiguration charlesConfiguration) {
        return charlesConfiguration.getThrottlingConfiguration();
    }

    public void setThrottlingConfiguration(CharlesConfiguration charlesConfiguration, ThrottlingConfiguration throttlingConfiguration) {
        charlesConfiguration.setThrottlingConfiguration(throttlingConfiguration);
    }

    /**
     * A param of another Configuration subtype throws ClassCastException here, while null is
     * stored as null.
     */
    @Override
    public void set(CharlesConfiguration target, Configuration param) {
        setThrottlingConfiguration(target, (ThrottlingConfiguration) param);
    }

    @Override
    public Configuration get(CharlesConfiguration source) {
        return getThrottlingConfiguration(source);
    }

    /**
     * The export overload repeats the cast, so an object read from the configuration can be
     * written straight into the export.
     */
    @Override
    public void set(CharlesExport target, Configuration param) {
        setThrottlingConfiguration(target, (ThrottlingConfiguration) param);
    }

    @Override
    public  Configuration get(CharlesExport source) {
        return getThrottlingConfiguration(source);
    }
}
