/*
 * Mutable holder that ties a client connection to its streams and current event while a CONNECT is
 * handled.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ConnectionStreams;
import com.xk72.proxy.ProxyEvent;

public class ConnectState
{
    public final Connection connection;
    public ConnectionStreams handler;
    public ProxyEvent event;

    public ConnectState(Connection connection)
    {
        this.connection = connection;
    }
}
