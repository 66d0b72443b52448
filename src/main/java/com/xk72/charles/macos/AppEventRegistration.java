/*
 * Token holding the desktop listener that addListener created, so removeListener can unregister
 * that same listener instance.
 */
package com.xk72.charles.macos;

import java.awt.desktop.SystemEventListener;

public class AppEventRegistration {
    private final SystemEventListener listener;

    AppEventRegistration(SystemEventListener listener) {
        this.listener = listener;
    }

    SystemEventListener getListener() {
        return listener;
    }
}
