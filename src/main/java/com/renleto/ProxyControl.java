/*
 * Controls one proxy server: throttling, the upstream external proxy, SSL interception and its
 * included and excluded locations, binding to a port, transparent and HTTP/2 support, and the DNS
 * resolver. ProxyControlImpl forwards each call to an SslInterceptionManager.
 */
package com.renleto;

import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.dns.HostResolver;
import com.xk72.net.LocationRule;
import com.xk72.throttle.ThrottleController;

import java.io.IOException;
import java.util.Collection;

public interface ProxyControl {
    
    /**
     * In ProxyControlImpl a null configuration switches throttling off, and the controller is then
     * not used.
     */
    void setThrottling(ThrottleController controller, ThrottlingConfiguration configuration);
    
    void setExternalProxy(ExternalProxyConfiguration configuration);
    
    void setProxySSL(boolean enabled);
    
    void useSSLLocations(Collection<? extends LocationRule> included, Collection<? extends LocationRule> excluded);
    
    void interruptLocations(Collection<? extends LocationRule> locations);
    
    /**
     * Both bind and unbind can fail with IOException from the underlying server.
     */
    void bind(int port)
    throws IOException;
    
    void unbind()
    throws IOException;
    
    int getPort();
    
    boolean isBound();
    
    void setSupportsTransparent(boolean supportsTransparent);
    
    void setSupportsH2(boolean supportsH2);
    
    void setDNSResolver(HostResolver resolver);
}
