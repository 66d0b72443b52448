/*
 * Listens for the application coming to the front and makes the main frame visible if it is not
 * already visible. Moving to the background triggers nothing.
 */
package com.xk72.charles.macos.gui;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.desktop.AppForegroundEvent;
import java.awt.desktop.AppForegroundListener;

class AppForegroundHandler implements AppForegroundListener {
    final CharlesFrame frame;
    final MacOSGUIImpl owner;

    AppForegroundHandler(MacOSGUIImpl owner, CharlesFrame frame) {
        this.owner = owner;
        this.frame = frame;
    }

    @Override
    public void appRaisedToForeground(AppForegroundEvent eventObject) {
        if (!frame.isVisible()) {
            frame.setVisible(true);
        }
    }

    @Override
    public void appMovedToBackground(AppForegroundEvent eventObject) {
    }
}
