/*
 * Copies the notes text into the pane's current transaction after every insert, removal or
 * attribute change, and does nothing while no transaction is set.
 */
package com.xk72.charles.gui.transaction;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class NotesListener implements DocumentListener {
	final NotesPane panel;

	NotesListener(NotesPane panel) {
		this.panel = panel;
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		updateNotes();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		updateNotes();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		updateNotes();
	}

	private void updateNotes() {
		if (panel.transaction != null) {
			panel.transaction.setNotes(panel.textArea.getText());
		}
	}
}
