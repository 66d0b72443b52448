/*
 * Popup menu for the toolbar that lists the frame's settings actions in three groups, divided by
 * separators.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;

import javax.swing.JPopupMenu;

/**
 * The settings pop-down of the toolbar: the frame's settings dialogs.
 */
public class SettingsMenu extends JPopupMenu {

    public SettingsMenu(CharlesFrame frame) {
        add(frame.proxySettingsAction);
        add(frame.recordingSettingsAction);
        add(frame.sslSettingsAction);
        // Throttle is the only item built here rather than taken from the frame, so each menu gets
        // its own action instance with this popup as its component.
        add(new ThrottleSettingsAction(this, "Throttle Settings…", frame));
        addSeparator();
        add(frame.accessControlSettingsAction);
        add(frame.dnsSettingsAction);
        add(frame.externalProxySettingsAction);
        add(frame.externalDnsResolverSettingsAction);
        add(frame.remoteControlSettingsAction);
        addSeparator();
        add(frame.preferencesAction);
    }
}
