package com.xk72.charles.tools.lib;

import com.xk72.charles.config.Configuration;

/**
 * A tool that is only a menu action: it cannot be switched on or off and has no configuration.
 */
public abstract class ActionOnlyCharlesTool extends AbstractCharlesTool {

    public ActionOnlyCharlesTool(String name) {
        super(name);
    }

    @Override
    public boolean isSupportsActivate() {
        return false;
    }

    @Override
    public boolean isActivatable() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void activate(boolean activate) {
    }

    @Override
    public void update() {
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return null;
    }
}
