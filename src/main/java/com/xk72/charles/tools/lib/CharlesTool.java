package com.xk72.charles.tools.lib;

import com.xk72.charles.config.Configuration;

/**
 * A tool loaded by the context from init.properties or a plugin provider. It is initialised once,
 * updated whenever its configuration changes, and may be switched on and off.
 */
public interface CharlesTool {

    String getName();

    void init();

    void update();

    boolean isSupportsActivate();

    boolean isActivatable();

    boolean isActive();

    void activate(boolean activate);

    void addToolListener(ToolListener listener);

    void removeToolListener(ToolListener listener);

    /**
     * The class of the configuration stored for this tool, or null if it has none.
     */
    Class<? extends Configuration> getConfigurationClass();
}
