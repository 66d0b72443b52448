package com.xk72.charles.tools;

import com.xk72.charles.config.AbstractConfiguration;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;

/**
 * Base configuration for tools that are simply switched on or off.
 */
public abstract class AbstractEnabledToolConfiguration extends AbstractConfiguration implements EnabledToolConfiguration {
    /** Should this tool be enabled? */
    private boolean toolEnabled;

    @Override
    public boolean isToolEnabled() {
        return this.toolEnabled;
    }

    @Override
    public void setToolEnabled(final boolean toolEnabled) {
        this.toolEnabled = toolEnabled;
    }
}
