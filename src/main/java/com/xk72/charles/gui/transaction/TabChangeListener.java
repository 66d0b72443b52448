package com.xk72.charles.gui.transaction;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the current transaction in the viewer whose tab the user selected. Tab changes made while
 * the panel rebuilds its tabs are ignored.
 */
class TabChangeListener implements ChangeListener {
    final TabbedViewerPanel panel;

    TabChangeListener(TabbedViewerPanel panel) {
        this.panel = panel;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Shows the panel's current transaction and flags, so switching tabs keeps the same
        // transaction in view.
        if (!panel.updating) {
            panel.showViewer(panel.transaction, panel.flags);
        }
    }
}
