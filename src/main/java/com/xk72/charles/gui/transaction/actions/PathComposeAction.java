/*
 * Opens a compose window for a new GET request to a path node's URL. It reuses the HTTP protocol
 * version of the most recent transaction found under that path. The session passed to the compose
 * base is the path's nearest Session ancestor.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.session.actions.AbstractComposeAction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.util.List;
import java.util.ListIterator;

public class PathComposeAction extends AbstractComposeAction {
	private Path path;

	public PathComposeAction(Path path) {
		super("Compose", sessionOf(path));
		this.path = path;
	}

	/**
	 * Recurses up the parents until a Session is found, so the path is expected to sit under a
	 * Session.
	 */
	private static Session sessionOf(ModelNode node) {
		if (node instanceof Session)
			return (Session) node;
		return sessionOf(node.getParent());
	}

	public void actionPerformed(ActionEvent e) {
		try {
			final Transaction lastTransaction = findLatestTransaction(path);
			// With no transaction under the path, the protocol version is passed as null. A path
			// whose URL cannot be formed opens nothing.
			compose(path.toURL(), "GET", null, lastTransaction == null ? null : lastTransaction.getProtocolVersion());
		} catch (MalformedURLException ex) {
			// ignore
		}
	}

	/**
	 * Searches from the end of the child list, so the last transaction added wins. Direct children
	 * are checked first, and only then are subpaths searched, also from the last one. For example,
	 * with children [T1, P1, T2] the result is T2. With [P1 containing T3, P2 empty], P2 is
	 * searched first and finds nothing, then P1 gives T3.
	 */
	private Transaction findLatestTransaction(Path path) {
		final List children = path.getChildren();

		// first try to find a transaction at this level
		ListIterator li = children.listIterator(children.size());
		while (li.hasPrevious()) {
			ModelNode n = (ModelNode) li.previous();
			if (n instanceof Transaction)
				return (Transaction) n;
		}

		// second try to find a transaction deeper in the tree
		li = children.listIterator(children.size());
		while (li.hasPrevious()) {
			ModelNode n = (ModelNode) li.previous();
			if (n instanceof Path) {
				Transaction tx = findLatestTransaction((Path) n);
				if (tx != null)
					return tx;
			}
		}

		// give up
		return null;
	}
}
