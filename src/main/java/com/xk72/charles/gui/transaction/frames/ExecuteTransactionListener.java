/*
 * Runs the composed transaction through a RepeatRunner when Execute is pressed. This happens only
 * if a value is current and the editor's canClose check passes; otherwise the click does nothing.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.repeat.RepeatRunner;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExecuteTransactionListener implements ActionListener {
	final ComposeFrame frame;

	ExecuteTransactionListener(ComposeFrame frame) {
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		EditableTransaction et = (EditableTransaction)this.frame.getCurrent();
		if ((et != null) && this.frame.transactionEditor.canClose()) {
			RepeatRunner rr = new RepeatRunner(et.getTransaction());
			rr.runAll();
		}
	}
}
