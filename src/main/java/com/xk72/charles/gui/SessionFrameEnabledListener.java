/*
 * Enables a button only while a property change reports a session frame as its new value; a null
 * value or any other component disables it.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.session.SessionFrame;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

class SessionFrameEnabledListener implements PropertyChangeListener {
    final AbstractButton button;
    final ToolBarFactory toolBar;

    SessionFrameEnabledListener(ToolBarFactory toolBar, AbstractButton abstractbutton) {
        this.toolBar = toolBar;
        button = abstractbutton;
    }

    public void propertyChange(PropertyChangeEvent propertychangeevent) {
        // The cast requires the new value to be a JComponent or null, and the check below handles
        // null.
        JComponent jcomponent = (JComponent) propertychangeevent.getNewValue();
        button.setEnabled(jcomponent != null && (jcomponent instanceof SessionFrame));
    }
}
