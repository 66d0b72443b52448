/*
 * Socket proxy server; each handler it creates is an HttpProxyHandler for the HTTP route.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ConnectionHandler;
import com.xk72.proxy.server.SocketProxyServer;

public class HttpConnectionFactory
    extends SocketProxyServer
{
    @Override
    protected ConnectionHandler createHandler()
    {
        return new HttpProxyHandler(this, Connection.Route.HTTP);
    }
}
