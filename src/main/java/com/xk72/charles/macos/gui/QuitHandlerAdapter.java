/*
 * Routes a system quit request to the frame's quit action, then always cancels the system quit.
 */
package com.xk72.charles.macos.gui;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.awt.event.ActionEvent;

class QuitHandlerAdapter implements QuitHandler {
    final CharlesFrame frame;
    final MacOSGUIImpl owner;

    QuitHandlerAdapter(MacOSGUIImpl owner, CharlesFrame frame) {
        this.owner = owner;
        this.frame = frame;
    }

    @Override
    public void handleQuitRequestWith(QuitEvent q, QuitResponse r) {
        frame.quitAction.actionPerformed(new ActionEvent(frame, 0, null));
        // Cancelling stops the platform from terminating on its own, so whether the process exits
        // depends on what quitAction does.
        r.cancelQuit();
    }
}
