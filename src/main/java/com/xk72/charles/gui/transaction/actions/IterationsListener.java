/*
 * Keeps the advanced repeat dialog's concurrency note in step with the field as the user types,
 * then repacks the enclosing dialog so it grows or shrinks to fit.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.StringCallbackAdapter;

import java.awt.Dialog;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

class IterationsListener extends StringCallbackAdapter {
	final AdvancedRepeatAction owner;
	final JTextArea threadNote;
	final AdvancedRepeatAction.MySettingsPanel dialog;

	IterationsListener(AdvancedRepeatAction.MySettingsPanel dialog, AdvancedRepeatAction owner, JTextArea threadNote) {
		this.dialog = dialog;
		this.owner = owner;
		this.threadNote = threadNote;
	}

	@Override
	public void onTextChanged(String newValue) {
		int value = 0;
		try {
			// Text that is not a number, such as an empty field or "abc", leaves value at 0, which
			// hides the note. "12" shows it.
			value = Integer.parseInt(newValue);
		} catch (NumberFormatException e1) {
			// non-numeric input counts as 0
		}
		threadNote.setVisible(value >= 10);
		// The panel sits inside a Dialog window, so pack is called on that ancestor. While the
		// panel has no Dialog ancestor, the visibility change is made without a repack.
		Dialog dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, this.dialog);
		if (dialog != null)
			dialog.pack();
	}
}
