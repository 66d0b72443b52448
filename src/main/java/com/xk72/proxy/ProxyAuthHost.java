package com.xk72.proxy;

import java.net.InetAddress;

/**
 * Looks up an auth scheme by user name and decides whether a client may reach a target.
 */
public interface ProxyAuthHost
{
    AuthScheme findRoute(String username);

    void configure(ExternalProxyMap proxyMap);

    boolean isAllowed(String username, InetAddress clientAddress, String targetAddress);

}
