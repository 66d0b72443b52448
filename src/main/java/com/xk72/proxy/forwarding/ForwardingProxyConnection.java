/*
 * Configures a TCP forwarding listener for a fixed target host and port. Each connection handler
 * either treats the traffic as HTTP requests to that target or tunnels raw bytes to it, depending
 * on useHttpRoute. Host, port and flag are read each time a handler is created, so they should be
 * set before connections arrive.
 */
package com.xk72.proxy.forwarding;

import com.xk72.proxy.Connection.Route;
import com.xk72.proxy.ConnectionHandler;
import com.xk72.proxy.ssl.rules.SslInterceptionManager;
import com.xk72.proxy.tunnel.ForwardingProxyHandler;
import com.xk72.proxy.tunnel.SniProxyHandler;

public class ForwardingProxyConnection extends SslInterceptionManager {

    private String host;
    private int port;
    private boolean useHttpRoute;

    public ForwardingProxyConnection() {
        setVerbose(true);
    }

    @Override
    protected ConnectionHandler createHandler() {
        if (this.useHttpRoute) {
            return new SniProxyHandler(this, Route.FORWARD_HTTP, null, this.host, this.port);
        } else {
            return new ForwardingProxyHandler(this, Route.FORWARD, new NullHttpListener(this), null, this.host, this.port);
        }
    }

    public String getTargetHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getTargetPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isUseHttpRoute() {
        return useHttpRoute;
    }

    public void setUseHttpRoute(boolean useHttpRoute) {
        this.useHttpRoute = useHttpRoute;
    }

}
