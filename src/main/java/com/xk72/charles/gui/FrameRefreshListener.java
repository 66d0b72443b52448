/*
 * Refreshes the frame on every property change it receives, whatever property changed and whatever
 * its values.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class FrameRefreshListener implements PropertyChangeListener {
    final CharlesFrame frame;

    FrameRefreshListener (CharlesFrame frame) {
        this.frame = frame;
    }

    @Override
    public void propertyChange (PropertyChangeEvent evt) {
        frame.refresh();
    }
}
