package com.xk72.charles.gui.lib.treetable;

import javax.swing.tree.MutableTreeNode;

/**
 * A tree node that has a value for each column of a tree table; column 0 is the node's name.
 */
public interface TreeTableNode extends MutableTreeNode {

	/**
	 * Column 0 gives the text shown in the tree column.
	 */
	public Object getValueAt(int column);
}
