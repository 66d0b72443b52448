/*
 * Opens a comparison view of the selected nodes inside the session window that holds the first
 * node. If no session window is found for that session, nothing happens.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.transaction.diff.TransactionDiffViewFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DiffAction extends AbstractAction {
	private final ModelNode[] nodes;

	public DiffAction(ModelNode[] nodes) {
		super("Compare");
		this.nodes = nodes;
	}

	public void actionPerformed(ActionEvent e) {
		// Only the first node is used to find the window, so the array must not be empty. All of
		// the nodes are still passed to the view.
		SessionFrame sessionFrame = CharlesFrame.getInstance().findSessionFrame(findSession(nodes[0]));
		if (sessionFrame != null) {
			TransactionDiffViewFrame view = new TransactionDiffViewFrame(sessionFrame);
			view.show(nodes);
			sessionFrame.setCurrentViewPanel(view);
		}
	}

	/**
	 * Walks up the parent chain to the nearest Session. It returns null when the node has no
	 * Session ancestor.
	 */
	private Session findSession(ModelNode node) {
		while (node != null && !(node instanceof Session))
			node = node.getParent();
		return (Session) node;
	}
}
