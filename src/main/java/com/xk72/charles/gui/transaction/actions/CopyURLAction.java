/*
 * Copies the URLs of model nodes to the system clipboard as plain text. actionPerformed puts its
 * one node in an array for appendURLs, which can also take several nodes. Transactions and paths
 * give their own URL and hosts give their text plus a slash. Any other node, and a path whose URL
 * is malformed, adds nothing.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;

import javax.swing.AbstractAction;

/**
 * Copies the URL of a host, folder or transaction to the clipboard.
 */
public class CopyURLAction extends AbstractAction {
	private final ModelNode node;

	protected CopyURLAction(String name) {
		super(name);
		// With this constructor node stays null. A null node matches no instanceof test in
		// appendURLs, so actionPerformed would copy empty text.
		this.node = null;
	}

	public CopyURLAction(ModelNode node) {
		super("Copy URL");
		this.node = node;
	}

	public void actionPerformed(ActionEvent e) {
		StringBuffer buf = new StringBuffer();
		appendURLs(new ModelNode[] { node }, buf);

		StringSelection clipboardContent = new StringSelection(buf.toString());
		// The StringSelection is passed both as the clipboard's contents and as their owner.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(clipboardContent, clipboardContent);
	}

	/**
	 * One URL per line.
	 */
	protected void appendURLs(ModelNode[] nodes, StringBuffer buf) {
		for (ModelNode node : nodes) {
			String url = null;
			if (node instanceof Transaction) {
				url = ((Transaction) node).toURL().toString();
			} else if (node instanceof Path) {
				try {
					url = ((Path) node).toURL().toString();
				} catch (MalformedURLException ex) {
					url = null;
				}
			} else if (node instanceof Host) {
				url = node.toString() + "/";
			}

			if (url != null) {
				// A newline goes only between URLs, so a host and a transaction give "host/\nurl"
				// with no newline at the end.
				if (buf.length() > 0) {
					buf.append('\n');
				}
				buf.append(url);
			}
		}
	}
}
