/*
 * Holds a copied pattern configuration and answers whether a host's or a transaction's protocol,
 * host name and port match any pattern. setConfiguration stores a copy and then notifies every
 * registered LocationPatternListener, so anything built on the manager can re-run its checks. The
 * configuration and listener fields are volatile and swapped whole, and the listener list is
 * copy-on-write.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationPatternManager {
    /**
     * Starts as an empty configuration, so hasLocationPatterns is false until patterns are set.
     */
    private volatile LocationPatternConfiguration configuration = new LocationPatternConfiguration();
    private volatile List<LocationPatternListener> listeners = Collections.emptyList();

    public LocationPatternManager() {
    }

    public void setConfiguration(LocationPatternConfiguration cfg) {
        synchronized (configuration) {
            this.configuration = cfg.copy();
        }

        // Listeners run after the new configuration is visible to matchesHost and
        // matchesTransaction.
        for (LocationPatternListener l : listeners) {
            l.locationPatternsChanged();
        }
    }

    public LocationPatternConfiguration getConfiguration() {
        return this.configuration;
    }

    public boolean hasLocationPatterns() {
        return !this.configuration.isEmpty();
    }

    /**
     * Builds a Location from protocol, host name and actual port with its last two parts null. A
     * match means findMatch returned a non-null pattern.
     */
    public boolean matchesHost(Host host) {
        return LocationMatcher.findMatch(
                new Location(host.getProtocol(), host.getHostName(), host.getActualPort(), null, null),
                configuration.getLocationPatterns(),
                true) != null;
    }

    public boolean matchesTransaction(Transaction transaction) {
        // The same check as matchesHost, using the transaction's own protocol, host and actual
        // port.
        return LocationMatcher.findMatch(
                new Location(transaction.getProtocol(), transaction.getHost(), transaction.getActualPort(), null, null),
                configuration.getLocationPatterns(),
                true) != null;
    }

    public void addListener(LocationPatternListener v) {
        synchronized (listeners) {
            // Sized one larger for the appended listener. Adding the same listener twice means it
            // is notified twice.
            List<LocationPatternListener> newListeners = new ArrayList<LocationPatternListener>(listeners.size() + 1);
            newListeners.addAll(listeners);
            newListeners.add(v);
            listeners = newListeners;
        }
    }

    public void removeListener(LocationPatternListener v) {
        synchronized (listeners) {
            // Removing a listener that was never added changes nothing. If it was added twice,
            // only the first occurrence is removed.
            if (listeners.contains(v)) {
                List<LocationPatternListener> newListeners = new ArrayList<LocationPatternListener>(listeners);
                newListeners.remove(v);
                listeners = newListeners;
            }
        }
    }

}
