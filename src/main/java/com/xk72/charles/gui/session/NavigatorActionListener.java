package com.xk72.charles.gui.session;

import com.xk72.charles.gui.transaction.actions.AbstractSwitchNavigatorAction;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Responds to switch navigator actions by switching the navigator tab
 * and selecting the action's nodes.
 */
class NavigatorActionListener implements ActionListener {

    final AbstractSessionFrame frame;

    NavigatorActionListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() instanceof AbstractSwitchNavigatorAction) {
            ModelNode[] nodes = ((AbstractSwitchNavigatorAction) evt.getSource()).getNodes();

            // Both commands just toggle the tab, so this relies on the current tab being the other
            // one.
            if ("Sequence".equals(evt.getActionCommand())) {
                // switch to the sequence navigator
                frame.toggleNavTab();
            } else if ("Structure".equals(evt.getActionCommand())) {
                // switch to the structure navigator
                frame.toggleNavTab();
            }

            // Runs for any switch action, including commands other than the two above.
            frame.select(nodes);
        }
    }

}
