/*
 * Answers the system Preferences request by running the frame's preferences action, with the frame
 * as event source, id 0 and no command string.
 */
package com.xk72.charles.macos.gui;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.event.ActionEvent;

class PreferencesHandlerAdapter implements PreferencesHandler {
    final CharlesFrame frame;
    final MacOSGUIImpl owner;

    PreferencesHandlerAdapter(MacOSGUIImpl owner, CharlesFrame frame) {
        this.owner = owner;
        this.frame = frame;
    }

    @Override
    public void handlePreferences(PreferencesEvent preferencesEvent) {
        frame.preferencesAction.actionPerformed(new ActionEvent(frame, 0, null));
    }
}
