/*
 * Bridges the desktop hidden-listener interface to an AppEventHandler, forwarding each hide or
 * unhide event unchanged to the matching handler method.
 */
package com.xk72.charles.macos;

import java.awt.desktop.AppHiddenEvent;
import java.awt.desktop.AppHiddenListener;

class AppHiddenAdapter implements AppHiddenListener {
    final AppEventHandler handler;
    final MacOSImpl owner;

    AppHiddenAdapter(MacOSImpl owner, AppEventHandler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void appHidden(AppHiddenEvent eventObject) {
        handler.onAppHidden(eventObject);
    }

    @Override
    public void appUnhidden(AppHiddenEvent eventObject) {
        handler.onAppUnhidden(eventObject);
    }
}
