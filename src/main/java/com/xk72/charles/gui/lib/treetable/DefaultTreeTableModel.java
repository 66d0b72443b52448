package com.xk72.charles.gui.lib.treetable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * A tree table model over TreeNodes (usually DefaultTreeTableNodes) with columns added by name.
 * The first column added shows the tree unless another class is given for it.
 */
public class DefaultTreeTableModel extends AbstractTreeTableModel {
	private final List<String> columnNames = new ArrayList<String>();
	private final List<Class<?>> columnClasses = new ArrayList<Class<?>>();

	public DefaultTreeTableModel(Object root) {
		super(root);
	}

	public void addColumn(String name) {
		addTypedColumn(name, columnNames.isEmpty() ? TreeTableModel.class : Object.class);
	}

	public void addTypedColumn(String name, Class<?> type) {
		columnNames.add(name);
		columnClasses.add(type);
	}

	@Override
	public int getColumnCount() {
		return columnNames.size();
	}

	@Override
	public String getColumnName(int column) {
		return columnNames.get(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return columnClasses.get(column);
	}

	@Override
	public Object getValueAt(Object node, int column) {
		if (node instanceof TreeTableNode) {
			return ((TreeTableNode) node).getValueAt(column);
		}
		return column == 0 ? node : null;
	}

	@Override
	public Object getChild(Object parent, int index) {
		return ((TreeNode) parent).getChildAt(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return ((TreeNode) parent).getChildCount();
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == null || !(child instanceof TreeNode)) {
			return -1;
		}
		return ((TreeNode) parent).getIndex((TreeNode) child);
	}

	@Override
	public boolean isLeaf(Object node) {
		return ((TreeNode) node).isLeaf();
	}

	public Object[] getPathToRoot(TreeNode node) {
		List<Object> path = new ArrayList<Object>();
		for (TreeNode n = node; n != null; n = n.getParent()) {
			path.add(0, n);
			if (n == root) {
				break;
			}
		}
		return path.toArray();
	}

	/**
	 * Tells the listeners that the children of node have been added, removed or rearranged.
	 */
	public void nodeStructureChanged(TreeNode node) {
		if (node != null) {
			fireTreeStructureChanged(this, getPathToRoot(node), null, null);
		}
	}

	public void reload() {
		nodeStructureChanged((TreeNode) root);
	}

	/**
	 * Tells the listeners that the values of the top-level rows may have changed, so the table is
	 * laid out and painted again.
	 */
	public void updateLayout() {
		fireNodesChanged(this, new Object[] { root }, null, null);
	}

	/**
	 * The indices of the children are looked up in the last node of the path.
	 */
	public void fireNodesInserted(Object[] path, Object[] children) {
		Object parent = path[path.length - 1];
		int[] indices = new int[children.length];
		for (int i = 0; i < children.length; i++) {
			indices[i] = getIndexOfChild(parent, children[i]);
		}
		fireNodesInserted(this, path, indices, children);
	}

	public void fireNodesRemoved(Object[] path, int[] childIndices, Object[] children) {
		fireNodesRemoved(this, path, childIndices, children);
	}
}
