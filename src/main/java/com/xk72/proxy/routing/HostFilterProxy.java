/*
 * Decides per connection whether a proxy's traffic is throttled by matching it against an optional
 * list of location rules. The same decision is applied to connections opened through an external
 * proxy.
 */
package com.xk72.proxy.routing;

import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.net.LocationRule;
import com.xk72.proxy.AuthScheme;
import com.xk72.proxy.DirectSocket;
import com.xk72.proxy.server.ThrottledProxy;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

public abstract class HostFilterProxy extends ThrottledProxy {

    private List<? extends LocationRule> locations;

    @Override
    protected boolean isThrottled(String protocol, InetAddress remoteAddress, String host, int port) {
        // without a location list every host is throttled
        if (this.locations == null) {
            return true;
        }

        if (matchesLocation(protocol, host, port)) {
            return true;
        }

        // Falls back to the numeric address, so a rule written as an IP also matches a connection
        // made by name.
        if (remoteAddress != null && matchesLocation(protocol, remoteAddress.getHostAddress(), port)) {
            return true;
        }

        return false;
    }

    @Override
    protected DirectSocket connectThroughExternalProxy(String protocol,
                                                       String host, int port, AuthScheme authentication) throws IOException {
        // Connects to the external proxy named in authentication but throttles by the final
        // target; no address is passed, so only the host name is matched.
        InetAddress address = this.getResolver().resolve(authentication.getHost());
        return this.openConnection(address, authentication.getPort(), this.isThrottled(protocol, null, host, port));
    }

    public void setLocations(List<? extends LocationRule> locations) {
        this.locations = locations;
    }

    private boolean matchesLocation(String protocol, String host, int port) {
        return LocationMatcher.matches(new Location(protocol, host, port), this.locations);
    }
}
