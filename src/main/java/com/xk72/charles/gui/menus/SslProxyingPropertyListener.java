/*
 * Relabels the SSL proxying item on each decryptSSL change: true sets "Stop SSL Proxying" and
 * false sets "Start SSL Proxying". The event's new value must be a non-null Boolean, or the cast
 * and unboxing throw.
 */
package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

class SslProxyingPropertyListener implements PropertyChangeListener {

    final JMenuItem item;
    final ProxyMenu menu;

    SslProxyingPropertyListener(ProxyMenu proxyMenu, JMenuItem sslProxyingItem) {
        this.menu = proxyMenu;
        this.item = sslProxyingItem;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if ((Boolean) (evt.getNewValue()))
            item.setText("Stop SSL Proxying");
        else
            item.setText("Start SSL Proxying");
    }
}
