/*
 * Handles Revert by swapping in a fresh clone of the source transaction, so further edits go to
 * the copy. It then resets the frame and shows the same EditableTransaction again to reload the
 * editor.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RevertTransactionListener implements ActionListener {
	final ComposeFrame frame;

	RevertTransactionListener(ComposeFrame frame) {
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		EditableTransaction et = (EditableTransaction)this.frame.getCurrent();
		if (et != null) {
			et.setTransaction((Transaction)et.getSource().clone());
			this.frame.reset();
			this.frame.show(et);
		}
	}
}
