/*
 * Base for actions that, when triggered, send the navigator an event whose command string comes
 * from the subclass. The selected nodes travel with the action, and navigator listeners can read
 * them back through the getters.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public abstract class AbstractSwitchNavigatorAction extends AbstractAction {
	private final ModelNode[] nodes;
	private final Navigator<?> navigator;

	public AbstractSwitchNavigatorAction(String name, ModelNode[] nodes, Navigator<?> navigator) {
		super(name);
		this.nodes = nodes;
		this.navigator = navigator;
	}

	public AbstractSwitchNavigatorAction(String name, ModelNode node, Navigator<?> navigator) {
		this(name, new ModelNode[] { node }, navigator);
	}

	/**
	 * Nothing is fired when the node array is null. The single-node constructor always wraps its
	 * node in an array, so only the array constructor can lead to that case.
	 */
	public void actionPerformed(ActionEvent e) {
		if (nodes != null)
			navigator.fireActionPerformed(new ActionEvent(this, 0, actionCommand()));
	}

	protected abstract String actionCommand();

	public ModelNode[] getNodes() {
		return nodes;
	}

	public Navigator<?> getNavigator() {
		return navigator;
	}

}
