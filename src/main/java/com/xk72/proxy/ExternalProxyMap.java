package com.xk72.proxy;

import com.xk72.net.LocationRule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds auth schemes keyed by host, a list of connection rules and an on/off flag. Each setter
 * keeps the given object itself, so later changes by the caller show through.
 */
public class ExternalProxyMap
{
    private Map<String, AuthScheme> routes = new HashMap<String, AuthScheme>();
    private List<LocationRule> connections;
    private boolean enabled;

    public AuthScheme getRoute(String host)
    {
        // Returns null when no scheme is stored for the host. The lookup matches the exact string.
        return routes.get(host);
    }

    public void putRoute(String host, AuthScheme authScheme)
    {
        routes.put(host, authScheme);
    }

    public List<LocationRule> getConnections()
    {
        return connections;
    }

    public void setConnections(List<LocationRule> connections)
    {
        this.connections = connections;
    }

    public boolean getEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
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
}
