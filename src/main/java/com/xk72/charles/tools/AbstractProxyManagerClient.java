/*
 * Proxy control that stands for a group of ThrottleControl servers and passes each setting from
 * the proxy manager on to them. A subclass fills the list in initialiseProxyServers. start runs
 * that before registering with the manager, and unbind reverses it by deregistering, shutting each
 * server down and emptying the list. SSL settings reach only servers that are
 * SslInterceptionManager instances, and the H2 flag reaches only SocketProxyServer ones. Port
 * binding is not used: bind does nothing, getPort is -1 and isBound is true.
 */
package com.xk72.charles.tools;

import com.renleto.ProxyManager;
import com.renleto.ProxyControl;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.dns.HostResolver;
import com.xk72.net.LocationRule;
import com.xk72.proxy.routing.ThrottleControl;
import com.xk72.proxy.server.SocketProxyServer;
import com.xk72.proxy.ssl.rules.SslInterceptionManager;
import com.xk72.throttle.ThrottleController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractProxyManagerClient implements ProxyControl {

    private final List<ThrottleControl> proxyServers;
    private final ProxyManager proxyManager;

    public AbstractProxyManagerClient(ProxyManager proxyManager) {
        proxyServers = new ArrayList<>();
        this.proxyManager = proxyManager;
    }

    public void start() {
        // Filling the list first means any call the manager makes once this client is registered
        // finds the servers.
        initialiseProxyServers();
        proxyManager.addServer(this);
    }

    public abstract void initialiseProxyServers();

    protected void addProxyServer(ThrottleControl proxyServer) {
        proxyServers.add(proxyServer);
    }

    public boolean isActive() {
        // True once a subclass has added a server, and false again after unbind.
        return !proxyServers.isEmpty();
    }

    @Override
    public void unbind() throws IOException {
        // If a shutdown throws, the remaining servers are not shut down and the list keeps its
        // entries.
        proxyManager.removeServer(this);
        for (ThrottleControl proxyServer : proxyServers) {
            proxyServer.shutdown();
        }
        proxyServers.clear();
    }

    @Override
    public void setThrottling(ThrottleController tc, ThrottlingConfiguration tc2) {
        if (tc2 != null) {
            for (ThrottleControl proxyServer : proxyServers) {
                // Settings are applied before throttling is switched on for each server.
                ProxyManager.applyThrottling(tc, proxyServer, tc2);
                proxyServer.setThrottling(true);
            }
        } else {
            for (ThrottleControl proxyServer : proxyServers) {
                // A null configuration turns throttling off on every server.
                proxyServer.setThrottling(false);
            }
        }
    }

    @Override
    public void setExternalProxy(ExternalProxyConfiguration epc) {
        for (ThrottleControl proxyServer : proxyServers) {
            ProxyManager.configureExternalProxy(proxyServer, epc);
        }
    }

    @Override
    public void setProxySSL(boolean enable) {
        for (ThrottleControl proxyServer : proxyServers) {
            if (proxyServer instanceof SslInterceptionManager) {
                ((SslInterceptionManager) proxyServer).setInterceptEnabled(enable);
            }
        }
    }

    @Override
    public void useSSLLocations(Collection<? extends LocationRule> include, Collection<? extends LocationRule> exclude) {
        for (ThrottleControl proxyServer : proxyServers) {
            if (proxyServer instanceof SslInterceptionManager) {
                ((SslInterceptionManager) proxyServer).setSslLocations(include, exclude);
            }
        }
    }

    @Override
    public void interruptLocations(Collection<? extends LocationRule> locations) {
        // Resets SSL matching for the given locations on each interception-capable server.
        for (ThrottleControl proxyServer : proxyServers) {
            if (proxyServer instanceof SslInterceptionManager) {
                ((SslInterceptionManager) proxyServer).resetMatching(locations);
            }
        }
    }

    @Override
    public void bind(int port) {

    }

    @Override
    public int getPort() {
        return -1;
    }

    @Override
    public boolean isBound() {
        return true;
    }

    @Override
    public void setSupportsTransparent(boolean state) {

    }

    @Override
    public void setSupportsH2(boolean state) {
        for (ThrottleControl proxyServer : proxyServers) {
            // The H2 flag is handed to setEnabled of each SocketProxyServer.
            if (proxyServer instanceof SocketProxyServer) {
                ((SocketProxyServer) proxyServer).setEnabled(state);
            }
        }
    }

    @Override
    public void setDNSResolver(HostResolver dnsResolver) {
        for (ThrottleControl proxyServer : proxyServers) {
            // Goes to every server, unlike the SSL settings.
            proxyServer.setDNSResolver(dnsResolver);
        }
    }

}
