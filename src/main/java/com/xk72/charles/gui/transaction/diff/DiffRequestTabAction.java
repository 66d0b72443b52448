/*
 * Selects, in the diff frame's tabbed pane, the view of the diff viewer's request pane. The view
 * is looked up each time the action runs, so it follows whichever request pane the viewer holds at
 * that moment.
 */
package com.xk72.charles.gui.transaction.diff;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that switches the tabbed pane to the request tab.
 */
class DiffRequestTabAction extends AbstractAction {
    final TransactionDiffViewFrame frame;

    DiffRequestTabAction(TransactionDiffViewFrame transactionDiffViewFrame, String name) {
        super(name);
        frame = transactionDiffViewFrame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        frame.tabbedPane.setSelectedComponent(frame.diffViewer.getRequestPane().getView());
    }
}
