package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.JTree;

/**
 * The tree cell renderer of the program's trees: nodes that are IconRenderable set their own
 * icon.
 */
public class CharlesTreeCellRenderer extends CharlesBasicTreeCellRenderer {

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// The default setup runs first, so the icon renderIcon sets is not overwritten.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if (value instanceof IconRenderable) {
			((IconRenderable) value).renderIcon(this, tree);
		}
		return this;
	}
}
