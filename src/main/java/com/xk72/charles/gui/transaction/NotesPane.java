/*
 * Editable notes for one transaction in a borderless scroll pane; edits reach the transaction
 * through NotesListener.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class NotesPane implements NodeTarget {
	final JTextArea textArea = new JTextArea();
	Transaction transaction;
	private final JComponent container;

	public NotesPane() {
		textArea.getDocument().addDocumentListener(new NotesListener(this));
		textArea.setBorder(new EmptyBorder(5, 5, 5, 5));
		UIUtils.configureTextComponent(textArea);
		final JScrollPane scrollPane = new JScrollPane(textArea);
		UIUtils.removeScrollBorder(scrollPane);
		scrollPane.putClientProperty("myClientProperty", this);
		container = scrollPane;
	}

	@Override
	public Component getView() {
		return container;
	}

	@Override
	public void setNodes(ModelNode[] nodes) {
		// transaction is set before setText so the listener's change events write the loaded notes
		// back into this transaction and not the one shown before; only the first node is used.
		transaction = (Transaction) nodes[0];
		textArea.setText(transaction.getNotes());
	}

	@Override
	public void reset() {
		// Cleared first so the emptied text is not written into the old transaction.
		transaction = null;
		textArea.setText("");
	}

	@Override
	public String getTitle() {
		return "Notes";
	}

	@Override
	public boolean canClose() {
		return true;
	}
}
