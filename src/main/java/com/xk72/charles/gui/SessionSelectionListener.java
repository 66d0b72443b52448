/*
 * Links a recording toggle to the session in the selected frame: selecting it makes the proxy
 * manager record into that frame's session, and deselecting it stops recording into any session.
 */
package com.xk72.charles.gui;

import com.renleto.ProxyManager;
import com.xk72.charles.gui.lib.ContentFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SessionSelectionListener implements ItemListener {
    final CharlesFrame frame;
    final ProxyManager tool;
    final ToolBarFactory toolBar;

    SessionSelectionListener(ToolBarFactory toolBar, CharlesFrame charlesframe, ProxyManager proxymanager) {
        this.toolBar = toolBar;
        frame = charlesframe;
        tool = proxymanager;
    }

    public void itemStateChanged(ItemEvent itemevent) {
        if (itemevent.getStateChange() == 1) {
            ContentFrame contentframe = frame.getSelectedFrame();
            // If the selected frame is not a session frame, the recording session is left
            // unchanged even though the toggle is now selected.
            if (contentframe != null && (contentframe instanceof SessionFrame)) {
                tool.setRecordingSession(((SessionFrame) contentframe).getSession());
            }
        } else if (tool.getRecordingSession() != null) {
            tool.setRecordingSession((Session) null);
        }
    }
}
