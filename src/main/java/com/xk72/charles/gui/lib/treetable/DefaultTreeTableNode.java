package com.xk72.charles.gui.lib.treetable;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree table node with a name (column 0) and a value. A value that is an array gives one
 * column each, starting at column 1.
 */
public class DefaultTreeTableNode extends DefaultMutableTreeNode implements TreeTableNode {
	private String name;
	private Object value;

	public DefaultTreeTableNode() {
		this(null, null);
	}

	public DefaultTreeTableNode(String name) {
		this(name, null);
	}

	public DefaultTreeTableNode(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public Object getValueAt(int column) {
		if (column == 0) {
			return name;
		}
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			return column - 1 < values.length ? values[column - 1] : null;
		}
		return column == 1 ? value : null;
	}

	public void insertChildAfter(DefaultTreeTableNode child, DefaultTreeTableNode after) {
		insert(child, getIndex(after) + 1);
	}

	public boolean contains(DefaultTreeTableNode child) {
		return getIndex(child) != -1;
	}

	public int indexOf(DefaultTreeTableNode child) {
		return getIndex(child);
	}

	public boolean isEmpty() {
		return getChildCount() == 0;
	}

	@Override
	public String toString() {
		return name;
	}
}
