/*
 * Asks the owning session frame to recompute its orientation whenever the user interface
 * configuration reports a property change.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.lib.WeakOwnerListener;

import java.beans.PropertyChangeEvent;

/**
 * Updates the frame's orientation when the user interface configuration changes.
 */
class FrameRefreshListener extends WeakOwnerListener<AbstractSessionFrame> {

    FrameRefreshListener(UserInterfaceConfiguration cfg, AbstractSessionFrame ses) {
        super(cfg, ses);
    }

    @Override
    public void onOwnerChange(AbstractSessionFrame abstractSessionFrame, PropertyChangeEvent propertyChangeEvent) {
        // Any property name triggers this, because the event itself is not inspected.
        abstractSessionFrame.updateOrientation();
    }
}
