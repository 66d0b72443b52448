/*
 * Holds four pieces that were installed together: a tray icon, a window listener, a component
 * listener and an app event registration. Each field is set once in the constructor and never
 * changed.
 */
package com.xk72.charles.gui;

import com.xk72.charles.macos.AppEventRegistration;

import java.awt.TrayIcon;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;

/**
 * What Notifier installed, kept so that uninstall can remove it again.
 */
class TrayState {
    final TrayIcon icon;
    final WindowListener windowListener;
    final ComponentListener componentListener;
    final AppEventRegistration registration;

    /**
     * Takes each value as given, with no null checks.
     */
    TrayState(TrayIcon icon, WindowListener windowListener, ComponentListener componentListener, AppEventRegistration registration) {
        this.icon = icon;
        this.windowListener = windowListener;
        this.componentListener = componentListener;
        this.registration = registration;
    }
}
