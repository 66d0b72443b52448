package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Switching between Structure and Sequence remembers the tab, applies that view's layout and
 * moves the selection actions to the now active navigator.
 */
class NavTabsChangeListener implements ChangeListener {

    final AbstractSessionFrame frame;
    final UserInterfaceConfiguration configuration;

    NavTabsChangeListener(AbstractSessionFrame frame, UserInterfaceConfiguration configuration) {
        this.frame = frame;
        this.configuration = configuration;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        int index = frame.navTabs.getSelectedIndex();
        // -1 when no tab is selected; the stored mode is then left as it was.
        if (index != -1) {
            // The tab title is stored, not its index.
            configuration.setStringProperty(AbstractSessionFrame.navTabsModeKey, frame.navTabs.getTitleAt(index));
        }
        frame.updateOrientation();
        // actionSwitchboard may still be null; selection actions are moved only once it exists.
        if (frame.actionSwitchboard != null) {
            frame.switchSelectionActions();
        }
    }
}
