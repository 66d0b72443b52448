/*
 * Mirrors recording state onto a button from property changes. Any non-null new value counts as
 * recording, selects the button and offers Stop Recording; null deselects it and offers Start
 * Recording.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;

class RecordingButtonListener implements PropertyChangeListener {
    final AbstractButton button;
    final ToolBarFactory toolBar;

    RecordingButtonListener(ToolBarFactory toolBar, AbstractButton abstractbutton) {
        this.toolBar = toolBar;
        button = abstractbutton;
    }

    public void propertyChange(PropertyChangeEvent propertychangeevent) {
        boolean flag = propertychangeevent.getNewValue() != null;
        button.setSelected(flag);
        button.setToolTipText((flag ? "Stop" : "Start") + " Recording");
    }
}
