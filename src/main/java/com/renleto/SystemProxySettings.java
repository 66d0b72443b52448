/*
 * Points the operating system (Windows, macOS) and Firefox proxy settings at this program's HTTP
 * and SOCKS ports, and turns them off again. A static flag set by enableSystemProxies gates the
 * undo step in disableSystemProxies, which also stops the proxy manager whether or not the flag is
 * set. A port of -1 means that protocol is left out.
 */
package com.renleto;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.win32.Win32ProxySettings;

public class SystemProxySettings {

    /**
     * Shared by all callers. It is true from the moment enableSystemProxies finds a usable port
     * until disableSystemProxies runs.
     */
    private static boolean systemProxyApplied = false;

    public static void enableSystemProxies(CharlesContext context) {
        ProxyConfiguration proxyConf = context.getConfiguration().getProxyConfiguration();
        int httpPort = context.getProxyManager().getHttpPort();
        int socksPort = context.getProxyManager().getSocksPort();

        // Example: HTTP port 8888 and SOCKS port -1 proceed, while both at -1 do nothing. The flag
        // is set even when no integration is marked for startup.
        if (httpPort != -1 || socksPort != -1) {
            systemProxyApplied = true;

            if (proxyConf.getWindowsConfiguration().isEnableAtStartup()) {
                enableWindowsProxy();
            }
            if (proxyConf.getMacOSXConfiguration().isEnableAtStartup()) {
                enableMacOSProxy();
            }
            if (proxyConf.getMozillaFirefoxConfiguration().isEnableAtStartup()) {
                // Firefox is enabled with startUsingServer false.
                SystemProxySettings.enableMozillaProxy(false);
            }
        }
    }

    public static void disableSystemProxies(CharlesContext context) {
        // Each integration is checked on its own, so only those currently enabled are turned off.
        if (systemProxyApplied) {
            if (Win32ProxySettings.isEnabled()) {
                Win32ProxySettings.disable();
            }

            if (MacOSManager.isMacOSAvailable() && MacOSManager.getInstance().isEnabled()) {
                MacOSManager.getInstance().disable();
            }

            if (MozillaProxySettings.isEnabled()) {
                MozillaProxySettings.disable();
            }

            systemProxyApplied = false;
        }

        // Runs whether or not the flag was set, so the proxy is stopped on every call.
        if (context.getProxyManager().isStarted()) {
            context.getProxyManager().stop();
        }
    }

    public static boolean enableWindowsProxy() {
        if (Win32ProxySettings.isAvailable()) {
            CharlesContext charlesContext = CharlesContext.getInstance();
            ProxyConfiguration proxyConf = charlesContext.getConfiguration().getProxyConfiguration();
            ProxyConfiguration.IntegrationConfiguration conf = proxyConf.getWindowsConfiguration();
            // A port is passed only for protocols this integration is set to use. Example: HTTP
            // on, SOCKS off and HTTP port 8888 give enable(8888, -1, bypass), which returns true.
            int httpPort = conf.isUseHTTP() ? charlesContext.getProxyManager().getHttpPort() : -1;
            int socksPort = conf.isUseSOCKS() ? charlesContext.getProxyManager().getSocksPort() : -1;

            Win32ProxySettings.enable(httpPort, socksPort, proxyConf.getBypassDomains());

            // Returns false both when the platform is unavailable and when neither port is passed
            // on.
            return httpPort != -1 || socksPort != -1;
        } else return false;
    }

    public static boolean enableMacOSProxy() {
        if (MacOSManager.isMacOSAvailable()) {
            CharlesContext charlesContext = CharlesContext.getInstance();
            ProxyConfiguration proxyConf = charlesContext.getConfiguration().getProxyConfiguration();
            ProxyConfiguration.IntegrationConfiguration conf = proxyConf.getMacOSXConfiguration();
            int httpPort = conf.isUseHTTP() ? charlesContext.getProxyManager().getHttpPort() : -1;
            int socksPort = conf.isUseSOCKS() ? charlesContext.getProxyManager().getSocksPort() : -1;

            MacOSManager.getInstance().enable(httpPort, socksPort, proxyConf.getBypassDomains());

            return httpPort != -1 || socksPort != -1;
        } else return false;
    }

    public static boolean enableMozillaProxy(boolean startUsingServer) {
        CharlesContext charlesContext = CharlesContext.getInstance();
        ProxyConfiguration proxyConf = charlesContext.getConfiguration().getProxyConfiguration();
        ProxyConfiguration.IntegrationConfiguration conf = proxyConf.getMozillaFirefoxConfiguration();
        int httpPort = conf.isUseHTTP() ? charlesContext.getProxyManager().getHttpPort() : -1;
        int socksPort = conf.isUseSOCKS() ? charlesContext.getProxyManager().getSocksPort() : -1;

        // Unlike the Windows and macOS paths, this one has no availability check before calling
        // enable.
        MozillaProxySettings.enable(httpPort, socksPort, proxyConf.getBypassDomains(), startUsingServer);

        return httpPort != -1 || socksPort != -1;
    }
}
