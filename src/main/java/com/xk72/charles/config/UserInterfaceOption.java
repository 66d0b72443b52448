/*
 * Exposes the user interface settings through the generic option get and set, so they can be
 * copied between a CharlesConfiguration and a CharlesExport by the same loop as other options. The
 * typed helpers forward to each holder's accessor. The overrides cast incoming values to
 * UserInterfaceConfiguration and return stored ones as a plain Configuration.
 */
package com.xk72.charles.config;

import com.xk72.charles.config.ConfigurationImportExport.AbstractOption;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;

class UserInterfaceOption extends AbstractOption {

    /**
     * Holds the outer argument given to the constructor.
     */
    final ConfigurationImportExport configurationImportExport;

    UserInterfaceOption(ConfigurationImportExport outer, String name, Class<UserInterfaceConfiguration> type) {
        super(name, type);
        configurationImportExport = outer;
    }

    public UserInterfaceConfiguration getUserInterfaceConfiguration(CharlesExport charlesExport) {
        return charlesExport.getUserInterfaceConfiguration();
    }

    public void setUserInterfaceConfiguration(CharlesExport charlesExport, UserInterfaceConfiguration configuration) {
        charlesExport.setUserInterfaceConfiguration(configuration);
    }

    public UserInterfaceConfiguration getUserInterfaceConfiguration(CharlesConfiguration charlesConfiguration) {
        return charlesConfiguration.getUserInterfaceConfiguration();
    }

    public void setUserInterfaceConfiguration(CharlesConfiguration charlesConfiguration, UserInterfaceConfiguration userInterfaceConfiguration) {
        charlesConfiguration.setUserInterfaceConfiguration(userInterfaceConfiguration);
    }

    /**
     * The cast throws ClassCastException if param is another Configuration subtype, and null
     * passes to the holder's setter.
     */
    @Override
    public void set(CharlesConfiguration target, Configuration param) {
        setUserInterfaceConfiguration(target, (UserInterfaceConfiguration) param);
    }

    @Override
    public Configuration get(CharlesConfiguration source) {
        return getUserInterfaceConfiguration(source);
    }

    /**
     * Same cast rule for the export, so a value read by get on one holder can be passed straight
     * into set on the other.
     */
    @Override
    public void set(CharlesExport target, Configuration param) {
        setUserInterfaceConfiguration(target, (UserInterfaceConfiguration) param);
    }

    @Override
    public  Configuration get(CharlesExport source) {
        return getUserInterfaceConfiguration(source);
    }
}
