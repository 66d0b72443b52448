package com.xk72.charles.gui.transaction.diff;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that switches the tabbed pane to the second viewer's component.
 */
class TransactionDiffViewFrame$3 extends AbstractAction {
    final TransactionDiffViewFrame frame;

    TransactionDiffViewFrame$3(TransactionDiffViewFrame transactionDiffViewFrame, String name) {
        super(name);
        frame = transactionDiffViewFrame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The component must already be a tab in tabbedPane for the selection to succeed.
        frame.tabbedPane.setSelectedComponent(frame.viewers.secondViewer().getComponent());
    }
}
