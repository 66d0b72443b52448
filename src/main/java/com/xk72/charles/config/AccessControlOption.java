/*
 * Exposes the access control settings through the generic option get and set calls, so import and
 * export code can copy them between a CharlesConfiguration and a CharlesExport without knowing
 * their type. The typed helpers forward to each holder's own accessor. The overrides cast the
 * plain Configuration to AccessControlConfiguration and then call those helpers.
 */
package com.xk72.charles.config;

import com.xk72.charles.config.ConfigurationImportExport.AbstractOption;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;

class AccessControlOption extends AbstractOption {

    /**
     * Holds the outer argument given to the constructor.
     */
    final ConfigurationImportExport configurationImportExport;

    AccessControlOption(ConfigurationImportExport outer, String name, Class<AccessControlConfiguration> type) {
        super(name, type);
        configurationImportExport = outer;
    }

    public AccessControlConfiguration getAccessControlConfiguration(CharlesExport charlesExport) {
        return charlesExport.getAccessControlConfiguration();
    }

    public void setAccessControlConfiguration(CharlesExport charlesExport, AccessControlConfiguration configuration) {
        charlesExport.setAccessControlConfiguration(configuration);
    }

    public AccessControlConfiguration getAccessControlConfiguration(CharlesConfiguration charlesConfiguration) {
        return charlesConfiguration.getAccessControlConfiguration();
    }

    public void setAccessControlConfiguration(CharlesConfiguration charlesConfiguration, AccessControlConfiguration accessControlConfiguration) {
        charlesConfiguration.setAccessControlConfiguration(accessControlConfiguration);
    }

    /**
     * The cast means a Configuration of any other subtype fails with ClassCastException before the
     * holder is touched, while null passes through to the setter.
     */
    @Override
    public void set(CharlesConfiguration target, Configuration param) {
        setAccessControlConfiguration(target, (AccessControlConfiguration) param);
    }

    @Override
    public Configuration get(CharlesConfiguration source) {
        return getAccessControlConfiguration(source);
    }

    /**
     * Same cast rule as the configuration overload, applied to the export holder.
     */
    @Override
    public void set(CharlesExport target, Configuration param) {
        setAccessControlConfiguration(target, (AccessControlConfiguration) param);
    }

    @Override
    public  Configuration get(CharlesExport source) {
        return getAccessControlConfiguration(source);
    }
}
