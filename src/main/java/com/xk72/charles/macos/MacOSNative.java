package com.xk72.charles.macos;

import java.util.concurrent.Future;

/**
 * The macOS native calls, in the native support library (see OperatingSystem): App Nap, and the
 * privileged helper that changes the network proxy settings. The proxy calls run in the helper
 * and answer through a Future. Off macOS the library is not there and a call throws
 * UnsatisfiedLinkError; the callers only run on macOS.
 */
public class MacOSNative {

    /**
     * Has only static native methods; no instances are made.
     */
    private MacOSNative() {
    }

    public static native void beginAppNapActivity();

    /**
     * Callers treat any answer other than TRUE as unavailable.
     */
    public static native Future<Boolean> isProxyHelperAvailable();

    public static native void installProxyHelper() throws MacOSProxyHelperException;

    /**
     * @param bypassDomains the hosts that bypass the proxy, separated by spaces
     */
    public static native Future<?> enableProxies(int httpPort, int httpsPort, String bypassDomains);

    /**
     * The current proxy settings, in a form restoreProxies takes back.
     */
    public static native Future<String> dumpProxies();

    /**
     * Takes a string from dumpProxies. Callers treat only a TRUE answer as success.
     */
    public static native Future<Boolean> restoreProxies(String savedProxies);

    /**
     * The helper could not be installed.
     */
    public static class MacOSProxyHelperException extends Exception {

        public MacOSProxyHelperException(String message) {
            super(message);
        }
    }
}
