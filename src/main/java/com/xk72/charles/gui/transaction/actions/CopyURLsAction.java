/*
 * Copies the URLs of every transaction found under the selected nodes to the system clipboard. The
 * transactions are gathered with a TransactionCollector and then formatted by the inherited
 * appendURLs.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.TransactionCollector;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

public class CopyURLsAction extends CopyURLAction {
	private final ModelNode[] nodes;

	public CopyURLsAction(ModelNode[] nodes) {
		super("Copy URLs");
		this.nodes = nodes;
	}

	public CopyURLsAction(ModelNode node) {
		this(new ModelNode[] { node });
	}

	public void actionPerformed(ActionEvent e) {
		StringBuffer buf = new StringBuffer();
		TransactionCollector collector = new TransactionCollector();
		collector.collectAll(nodes);
		appendURLs(collector.getTransactions().toArray(new ModelNode[collector.getTransactions().size()]), buf);

		StringSelection clipboardContent = new StringSelection(buf.toString());
		// The selection itself is passed as the clipboard owner, so it is the object told when
		// another program takes over the clipboard.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(clipboardContent, clipboardContent);
	}

}
