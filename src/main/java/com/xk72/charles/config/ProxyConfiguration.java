/*
 * Holds the proxy settings as a bean whose setters mostly notify listeners through
 * firePropertyChange. Single values are sent with their previous value, while arrays, lists and
 * nested configurations are sent with null as the old value. init hands the shared configuration
 * to the superclass first and then to the two location lists; the three integration settings are
 * plain nested beans with no events. Getters return the stored objects, so a caller who changes a
 * returned list, array or nested setting changes this configuration without any event.
 */
package com.xk72.charles.config;

import com.xk72.charles.ssl.CertificateConfiguration;

import java.util.List;

/**
 * The proxy settings: ports, SOCKS, SSL proxying locations and the system proxy integrations.
 */
public class ProxyConfiguration extends AbstractConfiguration {

    /**
     * The initial values are the defaults of a new configuration: HTTP on 8888, SOCKS on 8889 and
     * the default-ports flag on. The other flags start false, and the arrays, bypass list, profile
     * path and certificate start null.
     */
    private int port = 8888;
    private int SOCKSPort = 8889;
    private boolean dynamicHTTPPort;
    private boolean dynamicSOCKSPort;
    private boolean enableSOCKSProxy;
    private boolean decryptSSL;
    private boolean supportsH2;
    private boolean transparentProxy;
    private boolean enableSOCKSTransparentHTTPProxying;
    private boolean defaultSOCKSTransparentHTTPProxyPorts = true;
    private int[] socksTransparentHTTPProxyPorts;
    private int[] socksTransparentHTTPProxyPortRanges;
    private List<String> bypassDomains;
    private String firefoxProfilePath;
    private CertificateConfiguration SSLRootCertificate;
    /**
     * The location lists and integration settings start as empty objects rather than null, so
     * their getters return a usable object on a new configuration.
     */
    private LocationPatternConfiguration SSLLocations = new LocationPatternConfiguration();
    private LocationPatternConfiguration SSLExcludeLocations = new LocationPatternConfiguration();
    private IntegrationConfiguration windowsConfiguration = new IntegrationConfiguration();
    private IntegrationConfiguration macOSXConfiguration = new IntegrationConfiguration();
    private IntegrationConfiguration mozillaFirefoxConfiguration = new IntegrationConfiguration();

    @Override
    public void init(CharlesConfiguration configuration) {
        super.init(configuration);
        // Each location list runs its own init, which also turns a null rule list, such as one
        // read from a saved file that lacked it, into an empty list. This is why it follows
        // super.init.
        SSLLocations.init(configuration);
        SSLExcludeLocations.init(configuration);
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        // The old value is read before the field changes, so listeners receive both the previous
        // and the new port; every single-value setter below keeps this order.
        int old = this.port;
        this.port = port;
        firePropertyChange("port", old, port);
    }

    public int getSOCKSPort() {
        return SOCKSPort;
    }

    public void setSOCKSPort(int SOCKSPort) {
        int old = this.SOCKSPort;
        this.SOCKSPort = SOCKSPort;
        firePropertyChange("SOCKSPort", old, SOCKSPort);
    }

    public boolean isDynamicHTTPPort() {
        return dynamicHTTPPort;
    }

    public void setDynamicHTTPPort(boolean dynamicHTTPPort) {
        boolean old = this.dynamicHTTPPort;
        this.dynamicHTTPPort = dynamicHTTPPort;
        firePropertyChange("dynamicHTTPPort", old, dynamicHTTPPort);
    }

    public boolean isDynamicSOCKSPort() {
        return dynamicSOCKSPort;
    }

    public void setDynamicSOCKSPort(boolean dynamicSOCKSPort) {
        boolean old = this.dynamicSOCKSPort;
        this.dynamicSOCKSPort = dynamicSOCKSPort;
        firePropertyChange("dynamicSOCKSPort", old, dynamicSOCKSPort);
    }

    public boolean isEnableSOCKSProxy() {
        return enableSOCKSProxy;
    }

    public void setEnableSOCKSProxy(boolean enableSOCKSProxy) {
        boolean old = this.enableSOCKSProxy;
        this.enableSOCKSProxy = enableSOCKSProxy;
        firePropertyChange("enableSOCKSProxy", old, enableSOCKSProxy);
    }

    public boolean isDecryptSSL() {
        return decryptSSL;
    }

    public void setDecryptSSL(boolean decryptSSL) {
        boolean old = this.decryptSSL;
        this.decryptSSL = decryptSSL;
        firePropertyChange("decryptSSL", old, decryptSSL);
    }

    public boolean isSupportsH2() {
        return supportsH2;
    }

    public void setSupportsH2(boolean supportsH2) {
        boolean old = this.supportsH2;
        this.supportsH2 = supportsH2;
        firePropertyChange("supportsH2", old, supportsH2);
    }

    public boolean isTransparentProxy() {
        return transparentProxy;
    }

    public void setTransparentProxy(boolean transparentProxy) {
        boolean old = this.transparentProxy;
        this.transparentProxy = transparentProxy;
        firePropertyChange("transparentProxy", old, transparentProxy);
    }

    public boolean isEnableSOCKSTransparentHTTPProxying() {
        return enableSOCKSTransparentHTTPProxying;
    }

    public void setEnableSOCKSTransparentHTTPProxying(boolean enableSOCKSTransparentHTTPProxying) {
        boolean old = this.enableSOCKSTransparentHTTPProxying;
        this.enableSOCKSTransparentHTTPProxying = enableSOCKSTransparentHTTPProxying;
        firePropertyChange("enableSOCKSTransparentHTTPProxying", old, enableSOCKSTransparentHTTPProxying);
    }

    public boolean isDefaultSOCKSTransparentHTTPProxyPorts() {
        return defaultSOCKSTransparentHTTPProxyPorts;
    }

    public void setDefaultSOCKSTransparentHTTPProxyPorts(boolean defaultSOCKSTransparentHTTPProxyPorts) {
        boolean old = this.defaultSOCKSTransparentHTTPProxyPorts;
        this.defaultSOCKSTransparentHTTPProxyPorts = defaultSOCKSTransparentHTTPProxyPorts;
        firePropertyChange("defaultSOCKSTransparentHTTPProxyPorts", old, defaultSOCKSTransparentHTTPProxyPorts);
    }

    public int[] getSocksTransparentHTTPProxyPorts() {
        return socksTransparentHTTPProxyPorts;
    }

    public void setSocksTransparentHTTPProxyPorts(int[] socksTransparentHTTPProxyPorts) {
        this.socksTransparentHTTPProxyPorts = socksTransparentHTTPProxyPorts;
        // Null is passed as the old value, so listeners get no previous array to compare. The
        // array is stored as given, not copied, so later changes by the caller reach this
        // configuration without an event.
        firePropertyChange("socksTransparentHTTPProxyPorts", null, socksTransparentHTTPProxyPorts);
    }

    /**
     * Pairs of first and last port.
     */
    public int[] getSocksTransparentHTTPProxyPortRanges() {
        // The array holds two entries per range, so its length is even. For example {8000, 8099,
        // 9000, 9010} gives the ranges 8000 to 8099 and 9000 to 9010.
        return socksTransparentHTTPProxyPortRanges;
    }

    public void setSocksTransparentHTTPProxyPortRanges(int[] socksTransparentHTTPProxyPortRanges) {
        this.socksTransparentHTTPProxyPortRanges = socksTransparentHTTPProxyPortRanges;
        firePropertyChange("socksTransparentHTTPProxyPortRanges", null, socksTransparentHTTPProxyPortRanges);
    }

    public List<String> getBypassDomains() {
        return bypassDomains;
    }

    public void setBypassDomains(List<String> bypassDomains) {
        // Like the arrays, the list is kept by reference, so edits made through getBypassDomains
        // change it and fire no event.
        this.bypassDomains = bypassDomains;
        firePropertyChange("bypassDomains", null, bypassDomains);
    }

    public String getFirefoxProfilePath() {
        return firefoxProfilePath;
    }

    public void setFirefoxProfilePath(String firefoxProfilePath) {
        String old = this.firefoxProfilePath;
        this.firefoxProfilePath = firefoxProfilePath;
        firePropertyChange("firefoxProfilePath", old, firefoxProfilePath);
    }

    public CertificateConfiguration getSSLRootCertificate() {
        return SSLRootCertificate;
    }

    public void setSSLRootCertificate(CertificateConfiguration SSLRootCertificate) {
        // A certificate setting is replaced as a whole object, and listeners receive both the old
        // and the new reference.
        CertificateConfiguration old = this.SSLRootCertificate;
        this.SSLRootCertificate = SSLRootCertificate;
        firePropertyChange("SSLRootCertificate", old, SSLRootCertificate);
    }

    /**
     * The object itself is returned, so rules added through it change the SSL list without any
     * event from this class.
     */
    public LocationPatternConfiguration getSSLLocations() {
        return SSLLocations;
    }

    public void setSSLLocations(LocationPatternConfiguration SSLLocations) {
        // Listeners get null as the old value, so they cannot tell which list was replaced and
        // must read the new one from the event or the getter.
        this.SSLLocations = SSLLocations;
        firePropertyChange("SSLLocations", null, SSLLocations);
    }

    public LocationPatternConfiguration getSSLExcludeLocations() {
        return SSLExcludeLocations;
    }

    public void setSSLExcludeLocations(LocationPatternConfiguration SSLExcludeLocations) {
        this.SSLExcludeLocations = SSLExcludeLocations;
        firePropertyChange("SSLExcludeLocations", null, SSLExcludeLocations);
    }

    /**
     * The integration settings have no setters here, so callers change the returned object, and
     * its own setters fire no events.
     */
    public IntegrationConfiguration getWindowsConfiguration() {
        return windowsConfiguration;
    }

    public IntegrationConfiguration getMacOSXConfiguration() {
        return macOSXConfiguration;
    }

    public IntegrationConfiguration getMozillaFirefoxConfiguration() {
        return mozillaFirefoxConfiguration;
    }

    /**
     * How the proxy is set in one system integration (Windows, macOS, Firefox).
     */
    public static class IntegrationConfiguration {

        /**
         * A new integration uses HTTP, not SOCKS, and is not enabled at startup.
         */
        private boolean useHTTP = true;
        private boolean useSOCKS;
        private boolean enableAtStartup;

        public boolean isUseHTTP() {
            return useHTTP;
        }

        public void setUseHTTP(boolean useHTTP) {
            this.useHTTP = useHTTP;
        }

        public boolean isUseSOCKS() {
            return useSOCKS;
        }

        public void setUseSOCKS(boolean useSOCKS) {
            this.useSOCKS = useSOCKS;
        }

        public boolean isEnableAtStartup() {
            return enableAtStartup;
        }

        public void setEnableAtStartup(boolean enableAtStartup) {
            this.enableAtStartup = enableAtStartup;
        }
    }
}
