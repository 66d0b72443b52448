/*
 * Cancels a transaction that is still in progress by finishing its interruptible connection. It
 * does nothing when there is no transaction or the connection has already been released.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Connection;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class InterruptAction extends AbstractAction {
	private final Transaction transaction;

	public InterruptAction(Transaction transaction) {
		super("Cancel");
		this.transaction = transaction;
	}

	public void actionPerformed(ActionEvent e) {
		if (transaction != null) {
			final Connection interruptableChannel = transaction.getInterruptableChannel();
			if (interruptableChannel != null)
				interruptableChannel.finish();
		}
	}
}
