/*
 * Enables the Start Recording item only while the frame's newly selected child is a SessionFrame,
 * reacting to "selectedFrame" property changes on the main frame.
 */
package com.xk72.charles.gui.menus;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.session.SessionFrame;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

class RecordingEnabledListener implements PropertyChangeListener {

    final JMenuItem item;
    final ProxyMenu menu;

    RecordingEnabledListener(ProxyMenu proxyMenu, JMenuItem recordingMenuItem) {
        this.menu = proxyMenu;
        this.item = recordingMenuItem;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Skipped while a recording session exists, so switching windows during a recording leaves
        // the item's enabled state as it was.
        if (evt.getPropertyName().equals("selectedFrame") && CharlesContext.getInstance().getProxyManager().getRecordingSession() == null) {
            JComponent newValue = (JComponent) evt.getNewValue();
            if (newValue != null && newValue instanceof SessionFrame)
                item.setEnabled(true);
            else
                item.setEnabled(false);
        }
    }
}
