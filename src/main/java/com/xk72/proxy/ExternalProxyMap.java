package com.xk72.proxy;

import com.xk72.net.LocationRule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the external proxies keyed by scheme, the locations that bypass them and whether loopback
 * targets always bypass them. Each setter keeps the given object itself, so later changes by the
 * caller show through.
 */
public class ExternalProxyMap
{
    private Map<String, AuthScheme> routes = new HashMap<String, AuthScheme>();
    private List<LocationRule> connections;
    private boolean enabled;

    public AuthScheme getProxy(String host)
    {
        // Returns null when no scheme is stored for the host. The lookup matches the exact string.
        return routes.get(host);
    }

    public void putRoute(String host, AuthScheme authScheme)
    {
        routes.put(host, authScheme);
    }

    public List<LocationRule> getBypassLocations()
    {
        return connections;
    }

    public void setBypassLocations(List<LocationRule> connections)
    {
        this.connections = connections;
    }

    public boolean isBypassLoopback()
    {
        return enabled;
    }

    public void setAlwaysBypassLocalhost(boolean enabled)
    {
        this.enabled = enabled;
    }

    public Map<String, AuthScheme> getRoutes()
    {
        return routes;
    }

    public void setRoutes(Map<String, AuthScheme> routes)
    {
        this.routes = routes;
    }

    /**
     * Adds the proxy configured for each scheme.
     */
    public void setConfigurations(Map<String, ? extends AuthScheme> configurations)
    {
        routes.putAll(configurations);
    }
}
