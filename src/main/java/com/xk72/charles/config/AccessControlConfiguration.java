package com.xk72.charles.config;

import com.xk72.charles.lib.IPRange;

import java.util.ArrayList;
import java.util.List;

/**
 * The client addresses allowed to use the proxy, besides this machine.
 */
public class AccessControlConfiguration extends AbstractConfiguration {

    /**
     * The getter returns this list itself, so edits to it change the configuration directly.
     */
    private List<IPRange> ipRanges = new ArrayList<IPRange>();
    /** Ask about an unknown client address instead of refusing it silently. */
    private boolean warn = true;

    public List<IPRange> getIpRanges() {
        return ipRanges;
    }

    public void setIpRanges(List<IPRange> ipRanges) {
        this.ipRanges = ipRanges;
    }

    public boolean isWarn() {
        return warn;
    }

    public void setWarn(boolean warn) {
        this.warn = warn;
    }
}
