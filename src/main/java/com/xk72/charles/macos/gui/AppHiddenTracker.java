/*
 * Keeps the owner's hidden flag in step with application hide and unhide events, and isHidden
 * reports that flag.
 */
package com.xk72.charles.macos.gui;

import java.awt.desktop.AppHiddenEvent;
import java.awt.desktop.AppHiddenListener;

class AppHiddenTracker implements AppHiddenListener {
    final MacOSGUIImpl owner;

    AppHiddenTracker(MacOSGUIImpl owner) {
        this.owner = owner;
    }

    @Override
    public void appUnhidden(AppHiddenEvent eventObject) {
        owner.hidden = false;
    }

    @Override
    public void appHidden(AppHiddenEvent eventObject) {
        owner.hidden = true;
    }
}
