package com.xk72.charles.config;

/**
 * The web interface setting. It is kept and exported with the other settings.
 */
public class RemoteControlConfiguration extends AbstractConfiguration {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // Listeners of "enabled" get the old and new value.
        boolean old = this.enabled;
        this.enabled = enabled;
        firePropertyChange("enabled", old, enabled);
    }
}
