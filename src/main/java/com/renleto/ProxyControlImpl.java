/*
 * Implements ProxyControl by forwarding every call to one SslInterceptionManager given at
 * construction. External proxy and throttling settings pass through static ProxyManager helpers,
 * and the other methods map one-to-one onto server methods, several of them under different names.
 */
package com.renleto;

import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.dns.HostResolver;
import com.xk72.net.LocationRule;
import com.xk72.proxy.ssl.rules.SslInterceptionManager;
import com.xk72.throttle.ThrottleController;

import java.io.IOException;
import java.util.Collection;

class ProxyControlImpl
        implements ProxyControl {
    /**
     * Set once in the constructor; every method of this class acts on this server.
     */
    protected final SslInterceptionManager proxyServer;

    ProxyControlImpl(final SslInterceptionManager proxyServer) {
        this.proxyServer = proxyServer;
    }

    @Override
    public void setExternalProxy(ExternalProxyConfiguration configuration) {
        ProxyManager.configureExternalProxy(proxyServer, configuration);
    }

    @Override
    public void setThrottling(ThrottleController controller, ThrottlingConfiguration configuration) {
        // The settings are applied before the switch is turned on, so throttling starts only once
        // they are in place. With a null configuration the switch is simply turned off.
        if (configuration != null) {
            ProxyManager.applyThrottling(controller, proxyServer, configuration);
            proxyServer.setThrottling(true);
        } else {
            proxyServer.setThrottling(false);
        }
    }

    @Override
    public void setProxySSL(boolean enabled) {
        proxyServer.setInterceptEnabled(enabled);
    }

    @Override
    public void useSSLLocations(Collection<? extends LocationRule> included, Collection<? extends LocationRule> excluded) {
        proxyServer.setSslLocations(included, excluded);
    }

    @Override
    public void interruptLocations(Collection<? extends LocationRule> locations) {
        // Interrupting locations is done by resetting the server's matching for those rules.
        proxyServer.resetMatching(locations);
    }

    @Override
    public void bind(int port)
            throws IOException {
        // Binding maps to listen, and unbinding maps to shutdown.
        proxyServer.listen(port);
    }

    @Override
    public void unbind()
            throws IOException {
        proxyServer.shutdown();
    }

    @Override
    public int getPort() {
        return proxyServer.getPort();
    }

    @Override
    public boolean isBound() {
        return proxyServer.isBound();
    }

    @Override
    public void setSupportsTransparent(boolean supportsTransparent) {
        proxyServer.setSupportsTransparent(supportsTransparent);
    }

    @Override
    public void setSupportsH2(boolean supportsH2) {
        // HTTP/2 support maps onto the server's setEnabled.
        proxyServer.setEnabled(supportsH2);
    }

    @Override
    public void setDNSResolver(HostResolver resolver) {
        proxyServer.setDNSResolver(resolver);
    }
}
