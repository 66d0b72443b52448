/*
 * Gives actions live access to a TransactionViewFrame's transaction field, so menus built once
 * read whichever transaction the frame last loaded.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.transaction.actions.TransactionHolder;
import com.xk72.charles.model.Transaction;

class FrameTransactionHolder implements TransactionHolder {
	final TransactionViewFrame frame;

	FrameTransactionHolder(TransactionViewFrame frame) {
		this.frame = frame;
	}

	@Override
	public Transaction getTransaction() {
		return this.frame.transaction;
	}
}
