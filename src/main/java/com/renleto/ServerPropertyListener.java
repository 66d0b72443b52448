/*
 * Copies the new value of a watched property into a SOCKS server's intercept port ranges.
 */
package com.renleto;

import com.xk72.proxy.socks.server.SOCKSProxyServer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ServerPropertyListener
        implements PropertyChangeListener {
    final SOCKSProxyServer server;

    final ProxyManager owner;

    ServerPropertyListener(final ProxyManager owner, SOCKSProxyServer server) {
        this.owner = owner;
        this.server = server;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // The new value must be an int array, or the cast throws ClassCastException. A null new
        // value is passed on as null.
        server.setInterceptPortRanges((int[]) event.getNewValue());
    }
}
