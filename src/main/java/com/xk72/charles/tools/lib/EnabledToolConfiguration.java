package com.xk72.charles.tools.lib;

import com.xk72.charles.config.Configuration;

/**
 * A tool configuration with an on/off switch.
 */
public interface EnabledToolConfiguration extends Configuration {

    boolean isToolEnabled();

    void setToolEnabled(boolean toolEnabled);
}
