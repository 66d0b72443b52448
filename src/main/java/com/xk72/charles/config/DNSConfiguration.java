/*
 * Holds one flag, off by default, for whether lookups prefer IPv6 addresses. Its setter fires no
 * property change.
 */
package com.xk72.charles.config;

/**
 * How host names are looked up.
 */
public class DNSConfiguration extends AbstractConfiguration {

    private boolean preferIPv6addresses;

    public boolean isPreferIPv6addresses() {
        return preferIPv6addresses;
    }

    public void setPreferIPv6addresses(boolean preferIPv6addresses) {
        this.preferIPv6addresses = preferIPv6addresses;
    }
}
