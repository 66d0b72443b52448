/*
 * Starts or stops recording from the menu. If a recording session exists it is cleared to null;
 * otherwise the session of the selected session window becomes the recording session.
 */
package com.xk72.charles.gui.menus;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ContentFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RecordingToggleListener implements ActionListener {

    final CharlesFrame frame;
    final ProxyMenu menu;

    RecordingToggleListener(ProxyMenu proxyMenu, CharlesFrame charlesFrame) {
        this.menu = proxyMenu;
        this.frame = charlesFrame;
    }

    public void actionPerformed(ActionEvent actionEvent) {
        if (CharlesContext.getInstance().getProxyManager().getRecordingSession() != null)
            CharlesContext.getInstance().getProxyManager().setRecordingSession((Session) null);
        else {
            ContentFrame selectedFrame = frame.getSelectedFrame();
            // With no selected frame, or one that is not a SessionFrame, the click does nothing,
            // since there is no session to record into.
            if (selectedFrame != null && selectedFrame instanceof SessionFrame)
                CharlesContext.getInstance().getProxyManager().setRecordingSession(((SessionFrame) selectedFrame).getSession());
        }
    }
}
