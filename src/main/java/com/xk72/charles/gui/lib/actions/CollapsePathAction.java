package com.xk72.charles.gui.lib.actions;

import com.xk72.charles.gui.lib.TreeUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Collapses the given paths and everything below them.
 */
public class CollapsePathAction extends AbstractAction {
	private final JTree tree;
	private final TreePath[] paths;

	public CollapsePathAction(JTree tree, TreePath[] paths) {
		super("Collapse All");
		this.tree = tree;
		this.paths = paths;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		for (TreePath path : paths) {
			TreeUtils.setExpanded(tree, path, false);
		}
	}
}
