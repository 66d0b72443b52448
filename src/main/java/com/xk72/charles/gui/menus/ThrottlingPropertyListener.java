/*
 * Relabels the throttling item on each "throttling" change: true sets "Stop Throttling" and false
 * sets "Start Throttling". The event's new value must be a non-null Boolean, or unboxing throws.
 */
package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

class ThrottlingPropertyListener implements PropertyChangeListener {

    final JMenuItem item;
    final ProxyMenu menu;

    ThrottlingPropertyListener(ProxyMenu proxyMenu, JMenuItem throttleItem) {
        this.menu = proxyMenu;
        this.item = throttleItem;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if ((Boolean) (evt.getNewValue()))
            item.setText("Stop Throttling");
        else
            item.setText("Start Throttling");
    }
}
