/*
 * Answers the system About request by running the frame's about action, with the frame as event
 * source, id 0 and no command string.
 */
package com.xk72.charles.macos.gui;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.event.ActionEvent;

class AboutHandlerAdapter implements AboutHandler {
    final CharlesFrame frame;
    final MacOSGUIImpl owner;

    AboutHandlerAdapter(MacOSGUIImpl owner, CharlesFrame frame) {
        this.owner = owner;
        this.frame = frame;
    }

    @Override
    public void handleAbout(AboutEvent aboutEvent) {
        frame.aboutCharlesAction.actionPerformed(new ActionEvent(frame, 0, null));
    }
}
