package com.xk72.charles.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The configurations of the tools, each under its tool's name. Replacing one tells the listeners
 * of the property with that name.
 */
public class ToolConfiguration extends AbstractConfiguration {

    private Map<String, Configuration> configs = new HashMap<String, Configuration>();

    /**
     * Kept out of Java serialisation and set by init. Until then it is null, and createConfig or
     * setConfig pass null to the tool's init.
     */
    private transient CharlesConfiguration configuration;

    @Override
    public void init(CharlesConfiguration configuration) {
        super.init(configuration);
        this.configuration = configuration;
        for (Configuration config : configs.values()) {
            // The map may hold null values, so they are skipped.
            if (config != null) {
                config.init(configuration);
            }
        }
    }

    public Configuration getConfig(String name) {
        return configs.get(name);
    }

    /**
     * Stores a tool's first configuration; nobody is told.
     */
    public void createConfig(String name, Configuration config) {
        if (config != null) {
            config.init(configuration);
        }
        // Replaces any earlier entry under the name without telling listeners.
        configs.put(name, config);
    }

    /**
     * Replaces a tool's configuration, for example on import, and tells the tool.
     */
    public void setConfig(String name, Configuration config) {
        if (config != null) {
            config.init(configuration);
        }
        // put returns the previous configuration, or null, which becomes the event's old value.
        Configuration old = configs.put(name, config);
        firePropertyChange(name, old, config);
    }
}
