package com.xk72.proxy;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Holds the external (upstream) proxies: the proxy for a protocol, and whether a target goes
 * through it.
 */
public interface ProxyAuthHost
{
    AuthScheme getAuthScheme(String protocol);

    void setExternalProxyMap(ExternalProxyMap proxyMap)
        throws UnknownHostException;

    /**
     * True when the target should be reached through the external proxy for the protocol.
     */
    boolean shouldUseProxy(String host, InetAddress remoteAddress, String protocol);

}
