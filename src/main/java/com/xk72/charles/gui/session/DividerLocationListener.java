/*
 * Listens for divider moves and stores the new location under one of two keys, chosen by the split
 * pane's current orientation, so each layout keeps its own position.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSplitPane;

/**
 * Remembers the divider location, separately for each split orientation.
 */
class DividerLocationListener implements PropertyChangeListener {

    final AbstractSessionFrame frame;
    final UserInterfaceConfiguration configuration;

    DividerLocationListener(AbstractSessionFrame frame, UserInterfaceConfiguration configuration) {
        this.frame = frame;
        this.configuration = configuration;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The event's new value is cast to Integer, so this listener fits only an integer property
        // such as the divider location.
        int location = (Integer) evt.getNewValue();
        // The orientation is read when the event arrives, so a move made in a vertical layout is
        // saved only under the vertical key.
        if (frame.splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT) {
            configuration.setIntProperty(AbstractSessionFrame.verticalDividerKey, location);
        } else {
            configuration.setIntProperty(AbstractSessionFrame.horizontalDividerKey, location);
        }
    }
}
