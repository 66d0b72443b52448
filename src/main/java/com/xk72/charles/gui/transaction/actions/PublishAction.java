/*
 * Publishes the selected nodes through GistPublisher when the action runs. It does nothing when
 * the node array is null, which only the array constructor can produce.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.publish.GistPublisher;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class PublishAction extends AbstractAction {
	private final ModelNode[] nodes;

	public PublishAction(ModelNode[] nodes) {
		super("Publish Gist");
		this.nodes = nodes;
	}

	public PublishAction(ModelNode node) {
		this(new ModelNode[] { node });
	}

	public void actionPerformed(ActionEvent e) {
		if (nodes != null)
			new GistPublisher(nodes).publish();
	}
}
