/*
 * Flips SSL proxying for one location each time the menu item fires, asking the tool whether the
 * location is already selected and doing the opposite. The two menu items passed in are relabelled
 * to match the new state. The enable item then offers the reverse action, and the status item
 * reports the current one.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.ssl.SSLProxyingLocationTool;
import com.xk72.net.Location;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

class SslProxyingActionListener implements ActionListener {
    final SSLProxyingLocationTool sslManager;
    final Location location;
    final JMenuItem enableItem;
    final JMenuItem sslStatusItem;
    final AbstractModelNodePopupMenu menu;

    SslProxyingActionListener(AbstractModelNodePopupMenu menu, SSLProxyingLocationTool sslManager, Location location, JMenuItem enableItem, JMenuItem sslStatusItem) {
        this.menu = menu;
        this.sslManager = sslManager;
        this.location = location;
        this.enableItem = enableItem;
        this.sslStatusItem = sslStatusItem;
    }

    public void actionPerformed(ActionEvent evt) {
        // The state is read from the tool on every click rather than kept in this listener.
        if (sslManager.isSelectedLocation(location)) {
            sslManager.deselectLocation(location);
            enableItem.setText("Enable SSL Proxying");
            sslStatusItem.setText("SSL Proxying: Disabled");
        } else {
            sslManager.selectLocation(location);
            enableItem.setText("Disable SSL Proxying");
            sslStatusItem.setText("SSL Proxying: Enabled");
        }
    }
}
