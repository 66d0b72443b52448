/*
 * Keeps the focus handler in step with configuration: on each property change the new value, which
 * must be a FocusConfiguration, supplies the host list passed to the handler.
 */
package com.xk72.charles.gui;

import com.xk72.charles.config.FocusConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class FocusHostsListener implements PropertyChangeListener {

    final CharlesContext2 controller;

    FocusHostsListener(CharlesContext2 controller) {
        this.controller = controller;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        controller.focusHandler.setConfiguration(((FocusConfiguration) evt.getNewValue()).getHosts());
    }
}
