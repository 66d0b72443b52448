/*
 * Stores one tool's settings in a shared ToolConfiguration under this option's display name,
 * rather than in a dedicated holder field.
 */
package com.xk72.charles.config;

import com.xk72.charles.config.ConfigurationImportExport.AbstractOption;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;

class ToolOption<T extends Configuration> extends AbstractOption<T> {
    public ToolOption(String name, Class<T> type) {
        super(name, type);
    }

    @Override
    public boolean trySet(CharlesExport target, Object param) {
        // Needs the exact runtime class, so a subclass instance returns false and the caller can
        // try another option.
        if (type.equals(param.getClass())) {
            set(target, (T) (Configuration) param);
            return true;
        }

        return false;
    }

    @Override
    public T get(CharlesExport source) {
        ToolConfiguration toolConfiguration = source.getToolConfiguration();
        // An export without a tool section yields null for every tool option.
        if (toolConfiguration == null) {
            return null;
        }

        return (T) toolConfiguration.getConfig(getDisplayName());
    }

    @Override
    public void set(CharlesExport target, T param) {
        ToolConfiguration toolConfiguration = target.getToolConfiguration();
        // Creates and attaches the tool section on the first write, so later tool options reuse
        // it.
        if (toolConfiguration == null) {
            toolConfiguration = new ToolConfiguration();
            target.setToolConfiguration(toolConfiguration);
        }

        toolConfiguration.setConfig(getDisplayName(), param);
    }

    /**
     * Unlike the export path, this expects the configuration to already hold a ToolConfiguration.
     */
    @Override
    public T get(CharlesConfiguration source) {
        return (T) source.getToolConfiguration().getConfig(getDisplayName());
    }

    @Override
    public void set(CharlesConfiguration target, T param) {
        target.getToolConfiguration().setConfig(getDisplayName(), param);
    }
}
