package com.xk72.charles.gui.lib.treetable;

/**
 * A DefaultTreeTableModel under the name some viewers use for a model over tree table nodes.
 */
public class NodeTreeTableModel extends DefaultTreeTableModel {

	/**
	 * The root goes straight to DefaultTreeTableModel; nothing else is added.
	 */
	public NodeTreeTableModel(Object root) {
		super(root);
	}
}
