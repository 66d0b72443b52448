/*
 * Mirrors the SSL proxying flag onto a button. The property's Boolean new value sets the
 * selection, and the tooltip names the action a click would take, Stop or Start SSL Proxying.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;

class SslButtonListener implements PropertyChangeListener {
    final AbstractButton button;
    final ToolBarFactory toolBar;

    SslButtonListener(ToolBarFactory toolBar, AbstractButton button) {
        this.toolBar = toolBar;
        this.button = button;
    }

    public void propertyChange(PropertyChangeEvent propertychangeevent) {
        Boolean flag = (Boolean) propertychangeevent.getNewValue();
        button.setSelected(flag.booleanValue());
        button.setToolTipText((flag.booleanValue() ? "Stop" : "Start") + " SSL Proxying");
    }
}
