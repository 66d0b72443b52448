/*
 * Mirrors the throttling flag onto a button. The property's Boolean new value sets the selection,
 * and the tooltip names the action a click would take, Stop or Start Throttling.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;

class ThrottlingButtonListener implements PropertyChangeListener {
    final AbstractButton button;
    final ToolBarFactory toolBar;

    ThrottlingButtonListener(ToolBarFactory toolBar, AbstractButton abstractbutton) {
        this.toolBar = toolBar;
        button = abstractbutton;
    }

    public void propertyChange(PropertyChangeEvent propertychangeevent) {
        Boolean flag = (Boolean) propertychangeevent.getNewValue();
        button.setSelected(flag.booleanValue());
        button.setToolTipText((flag.booleanValue() ? "Stop" : "Start") + " Throttling");
    }
}
