package com.xk72.charles.gui.lib.tree;

/**
 * A tree model that gives the text shown for its nodes, in place of JTree.convertValueToText.
 */
public interface NodeTextConverter {

	public String convertValue(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus);
}
