/*
 * Keeps the focused hosts as a location pattern list. init passes the configuration on to that
 * list. Replacing the list notifies listeners of "hosts" with null as the old value.
 */
package com.xk72.charles.config;

/**
 * The hosts shown as focused in the session views.
 */
public class FocusConfiguration extends AbstractConfiguration {

    private LocationPatternConfiguration hosts = new LocationPatternConfiguration();

    @Override
    public void init(CharlesConfiguration configuration) {
        super.init(configuration);
        hosts.init(configuration);
    }

    public LocationPatternConfiguration getHosts() {
        return hosts;
    }

    public void setHosts(LocationPatternConfiguration hosts) {
        // A replacement list is not given init here.
        this.hosts = hosts;
        firePropertyChange("hosts", null, hosts);
    }
}
