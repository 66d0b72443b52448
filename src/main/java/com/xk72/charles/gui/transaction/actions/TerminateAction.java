/*
 * Gives a "Terminate" action that resets the interruptable connection a transaction exposes, if it
 * has one.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Connection;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class TerminateAction extends AbstractAction {
    private final Transaction transaction;

    public TerminateAction(Transaction transaction) {
        super("Terminate");
        this.transaction = transaction;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if(transaction != null) {
            // A null channel leaves nothing to reset, so the action does nothing.
            Connection interruptableChannel = transaction.getInterruptableChannel();
            if(interruptableChannel != null)
                interruptableChannel.reset();
        }
    }
}
