/*
 * Handles Cancel: drops the edited transaction, resets the frame and moves the session selection
 * back to the source transaction. The source is read before remove so it is still at hand
 * afterwards.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoveTransactionListener implements ActionListener {
	final ComposeFrame frame;

	RemoveTransactionListener(ComposeFrame frame) {
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		EditableTransaction et = (EditableTransaction)this.frame.getCurrent();
		if (et != null) {
			Transaction t = et.getSource();
			et.remove();
			this.frame.reset();
			this.frame.session.select(t);
		}
	}
}
