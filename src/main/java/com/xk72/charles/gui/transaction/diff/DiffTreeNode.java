/*
 * Flattens a tree table model into a pre-order list of wrappers. Each wrapper holds the model
 * value, its parent wrapper, its index among its siblings, its depth, and a snapshot of every
 * column's value. The list is the sequence the tree diff compares, and depth and parent links are
 * what let list positions be mapped back into the tree.
 */
package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;

import java.util.ArrayList;
import java.util.List;

public class DiffTreeNode {

	public static List<DiffTreeNode> flatten(TreeTableModel model) {
		List<DiffTreeNode> flattened = new ArrayList<DiffTreeNode>();
		Object root = model.getRoot();
		// The root gets no parent and index -1; the constructor gives it depth 0.
		collect(new DiffTreeNode(root, null, -1, model), flattened, model);
		return flattened;

	}

	private static void collect(DiffTreeNode node, List<DiffTreeNode> flattened, TreeTableModel model) {
		// Adding the node before its children gives pre-order. For a root with children A and B,
		// where A has child C, the list is root, A, C, B.
		flattened.add(node);

		int cc = model.getChildCount(node.getValue());
		for (int i = 0; i < cc; i++) {
			Object child = model.getChild(node.getValue(), i);
			DiffTreeNode childNode = new DiffTreeNode(child, node, i, model);
			collect(childNode, flattened, model);
		}
	}

	final Object value;
	private final DiffTreeNode parent;
	final int depth;
	private final int index;
	final Object[] values;

	public DiffTreeNode(Object value, DiffTreeNode parent, int index, TreeTableModel model) {
		this.value = value;
		this.parent = parent;
		this.index = index;
		// Depth counts steps from the root: 0 for the root, 1 for its children, and so on.
		this.depth = parent != null ? parent.getDepth() + 1 : 0;

		int cc = model.getColumnCount();
		values = new Object[cc];
		for (int c = 0; c < cc; c++) {
			// Column values are read once here; this node never consults the model again.
			values[c] = model.getValueAt(value, c);
		}
	}

	@Override
	public String toString() {
		// Renders as value:col0,col1,... with no comma after the last column.
		StringBuffer sb = new StringBuffer();
		sb.append(value);
		sb.append(':');
		for (int i = 0; i < values.length; i++) {
			sb.append(values[i]);
			if (i + 1 < values.length) {
				sb.append(',');
			}
		}
		return sb.toString();
	}

	public Object[] getValues() {
		return values;
	}

	public Object getValue() {
		return value;
	}

	public DiffTreeNode getParent() {
		return parent;
	}

	public int getIndex() {
		return index;
	}

	public int getDepth() {
		return depth;
	}
}
