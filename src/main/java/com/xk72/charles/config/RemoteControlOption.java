/*
 * Makes the remote control settings readable and writable through the generic option calls on both
 * a CharlesConfiguration and a CharlesExport. Each override delegates to a typed helper that
 * forwards to the holder's accessor. On set, the override first casts the plain Configuration to
 * RemoteControlConfiguration, so the transfer code can treat this option like every other.
 */
package com.xk72.charles.config;

import com.xk72.charles.config.ConfigurationImportExport.AbstractOption;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;

class RemoteControlOption extends AbstractOption {

    /**
     * Holds the outer argument given to the constructor.
     */
    final ConfigurationImportExport configurationImportExport;

    RemoteControlOption(ConfigurationImportExport outer, String name, Class<RemoteControlConfiguration> type) {
        super(name, type);
        configurationImportExport = outer;
    }

    public RemoteControlConfiguration getRemoteControlConfiguration(CharlesExport charlesExport) {
        return charlesExport.getRemoteControlConfiguration();
    }

    public void setRemoteControlConfiguration(CharlesExport charlesExport, RemoteControlConfiguration configuration) {
        charlesExport.setRemoteControlConfiguration(configuration);
    }

    public RemoteControlConfiguration getRemoteControlConfiguration(CharlesConfiguration charlesConfiguration) {
        return charlesConfiguration.getRemoteControlConfiguration();
    }

    public void setRemoteControlConfiguration(CharlesConfiguration charlesConfiguration, RemoteControlConfiguration remoteControlConfiguration) {
        charlesConfiguration.setRemoteControlConfiguration(remoteControlConfiguration);
    }

    /**
     * The cast throws ClassCastException for any other Configuration subtype, and null is passed
     * to the holder unchanged.
     */
    @Override
    public void set(CharlesConfiguration target, Configuration param) {
        setRemoteControlConfiguration(target, (RemoteControlConfiguration) param);
    }

    @Override
    public Configuration get(CharlesConfiguration source) {
        return getRemoteControlConfiguration(source);
    }

    /**
     * Same cast rule on the export holder, so get from one holder can feed set on the other.
     */
    @Override
    public void set(CharlesExport target, Configuration param) {
        setRemoteControlConfiguration(target, (RemoteControlConfiguration) param);
    }

    @Override
    public  Configuration get(CharlesExport source) {
        return getRemoteControlConfiguration(source);
    }
}
