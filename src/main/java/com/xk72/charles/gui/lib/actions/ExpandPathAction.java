package com.xk72.charles.gui.lib.actions;

import com.xk72.charles.gui.lib.TreeUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Expands the given paths and everything below them.
 */
public class ExpandPathAction extends AbstractAction {
	private final JTree tree;
	private final TreePath[] paths;

	public ExpandPathAction(JTree tree, TreePath[] paths) {
		super("Expand All");
		this.tree = tree;
		this.paths = paths;
	}

	/**
	 * True when at least one of the paths has children to expand or collapse.
	 */
	public static boolean canExpand(JTree tree, TreePath[] paths) {
		for (TreePath path : paths) {
			if (!tree.getModel().isLeaf(path.getLastPathComponent())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		for (TreePath path : paths) {
			TreeUtils.setExpanded(tree, path, true);
		}
	}
}
