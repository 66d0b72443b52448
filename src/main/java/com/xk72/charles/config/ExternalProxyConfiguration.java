/*
 * Holds the upstream proxies, keyed by scheme string, along with the bypass list and the localhost
 * rule. Readers see each proxy as a read-only AuthScheme. To change one, take a copy with
 * getMutable, edit it, and store it back with setConfiguration, which stores a fresh copy. Looking
 * up a scheme that has no proxy creates and keeps an empty, inactive entry.
 */
package com.xk72.charles.config;

import com.xk72.proxy.AuthScheme;
import com.xk72.proxy.MutableProxyConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Upstream proxies to send requests through, one per scheme (http, https, socks), with the hosts
 * that bypass them.
 */
public class ExternalProxyConfiguration extends AbstractConfiguration {

    private boolean enabled;
    /**
     * Null until set; no empty list is provided.
     */
    private List<String> bypassDomains;
    /**
     * Localhost bypasses the upstream proxy unless this is turned off.
     */
    private boolean alwaysBypassLocalhost = true;
    private Map<String, ProxyConfig> configurations = new HashMap<String, ProxyConfig>();

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The only setter here that notifies listeners; changes to other fields fire nothing.
     */
    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        firePropertyChange("enabled", old, enabled);
    }

    public List<String> getBypassDomains() {
        return bypassDomains;
    }

    public void setBypassDomains(List<String> bypassDomains) {
        this.bypassDomains = bypassDomains;
    }

    public boolean isAlwaysBypassLocalhost() {
        return alwaysBypassLocalhost;
    }

    public void setAlwaysBypassLocalhost(boolean alwaysBypassLocalhost) {
        this.alwaysBypassLocalhost = alwaysBypassLocalhost;
    }

    /**
     * The proxies by scheme.
     */
    public Map<String, ? extends AuthScheme> getConfigurations() {
        // The wildcard type stops callers from putting entries through this view, though it is the
        // live map, so stored entries show up here immediately.
        return configurations;
    }

    /**
     * The proxy for a scheme; an empty, inactive one is made for a scheme that has none.
     */
    public AuthScheme getConfiguration(String scheme) {
        // A lookup has a side effect: an unknown scheme gains a default ProxyConfig (inactive,
        // null host, port 0), which then appears in getConfigurations.
        ProxyConfig config = configurations.get(scheme);
        if (config == null) {
            config = new ProxyConfig();
            configurations.put(scheme, config);
        }
        return config;
    }

    /**
     * Stores a copy of the given values for the scheme.
     */
    public void setConfiguration(String scheme, MutableProxyConfig config) {
        // The stored copy is independent of the caller's object, so later edits to that object do
        // not reach this configuration.
        configurations.put(scheme, new ProxyConfig(config));
    }

    /**
     * One upstream proxy: its address and the credentials it asks for.
     */
    public static class ProxyConfig implements MutableProxyConfig {

        private boolean active;
        private String host;
        private int port;
        private boolean requiresAuthentication;
        private String username;
        private String password;
        private String domain;

        public ProxyConfig() {
        }

        /**
         * Copies every field one by one; the strings are immutable, so the copy shares no mutable
         * state with the other object.
         */
        public ProxyConfig(AuthScheme other) {
            this.active = other.isActive();
            this.host = other.getHost();
            this.port = other.getPort();
            this.requiresAuthentication = other.isRequiresAuthentication();
            this.username = other.getUsername();
            this.password = other.getPassword();
            this.domain = other.getDomain();
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public String getHost() {
            return host;
        }

        @Override
        public void setHost(String host) {
            this.host = host;
        }

        @Override
        public int getPort() {
            return port;
        }

        @Override
        public void setPort(int port) {
            this.port = port;
        }

        @Override
        public boolean isRequiresAuthentication() {
            return requiresAuthentication;
        }

        @Override
        public void setRequiresAuthentication(boolean requiresAuthentication) {
            this.requiresAuthentication = requiresAuthentication;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public void setUsername(String username) {
            this.username = username;
        }

        @Override
        public String getPassword() {
            return password;
        }

        @Override
        public void setPassword(String password) {
            this.password = password;
        }

        @Override
        public String getDomain() {
            return domain;
        }

        @Override
        public void setDomain(String domain) {
            this.domain = domain;
        }

        /**
         * A copy to edit; changes reach the configuration only through setConfiguration.
         */
        @Override
        public MutableProxyConfig getMutable() {
            // A fresh copy on each call; editing it leaves the stored entry unchanged.
            return new ProxyConfig(this);
        }
    }
}
