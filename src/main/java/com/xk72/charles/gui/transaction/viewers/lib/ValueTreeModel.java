/*
 * Maps objects into a three-column tree table of name, type and value, unwrapping ValueNode
 * wrappers to reach the real object. Subclasses supply only childAt and countChildren, which
 * always receive the unwrapped object. Type and value text come from typeName and formatValue
 * unless a node sets display overrides.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Date;

/**
 * A ValueTreeModel presents values in a Tree, inc. the name, type and value of
 * each node. This is very similar to the display seen in IDEs allowing you to
 * inspect the state of objects.
 */
public abstract class ValueTreeModel extends AbstractTreeTableModel {

	public ValueTreeModel(Object root) {
		super(root);
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public Class<?> getColumnClass(int column) {
		switch (column) {
		case 0:
			return TreeTableModel.class;
		default:
            return String.class;
		}
	}

	@Override
	public String getColumnName(int column) {
		return column == 0 ? "Name" : (column == 1 ? "Type" : "Value");
	}

	@Override
	public final Object getValueAt(Object node, int column) {
		if (column == 0) {
			return node;
		} // else, column > 0...

		// Walks down nested ValueNodes, and the first node with a non-null override for the
		// requested column wins. Otherwise the innermost value that is not a ValueNode is
		// described. For example, an outer ValueNode with no overrides that wraps one with a
		// displayType set shows that inner displayType in the Type column.
		while (node != null && node instanceof ValueNode) {
			ValueNode p = (ValueNode) node;

			if (column == 1 && p.getDisplayType() != null) {
				return p.getDisplayType();
			} else if (column == 2 && p.getDisplayValue() != null) {
				return p.getDisplayValue();
			}

			node = p.getValue();
		}

		if (node != null) {
			return column == 1 ? typeName(node) : formatValue(node);
		}

		// else, node == null...
		return column == 1 ? "Null" : "";
	}

	protected String typeName(Object node) {		
		if (node instanceof Boolean) {
			return "Boolean";
		} else if (node instanceof String) {
			return "String";
		} else if (node instanceof Integer) {
			return "Integer";
		} else if (node instanceof Long) {
			return "Long";
		} else if (node instanceof Number) {
			return "Number";
		} else if (node instanceof Date) {
			return "Date";
		} else {
			return node.getClass().getName();
		}
	}

	protected Object formatValue(Object node) {
		if (node instanceof Number) {
			if (node instanceof Double) {
				Double value = (Double) node;
				if (value.isNaN()) {
					return "NaN";
				}
			}

			// don't use grouping separators for Numbers.
			DecimalFormat df = new DecimalFormat();
			// With no grouping and no practical digit limits, the whole value is printed, so
			// 1234567.5 shows as 1234567.5 rather than 1,234,567.5 in an English locale, and zero
			// shows as 0.
			df.setMinimumFractionDigits(0);
			df.setMaximumFractionDigits(Integer.MAX_VALUE);
			df.setMinimumIntegerDigits(1);
			df.setMaximumIntegerDigits(Integer.MAX_VALUE);
			df.setGroupingUsed(false);

			return df.format(node);
		} else if (node instanceof Collection<?>) {
			// The null return leaves the Value cell blank for collections, and getValueAt does not
			// replace it.
			return null; // empty
		} else {
			return node.toString();
		}
	}

	@Override
	public final Object getChild(Object node, int index) {
		while (node instanceof ValueNode) {
			node = ((ValueNode) node).getValue();
		}

		return childAt(node, index);
	}

	protected abstract Object childAt(Object parent, int index);

	@Override
	public final int getChildCount(Object node) {
		while (node instanceof ValueNode) {
			node = ((ValueNode) node).getValue();
		}

		return countChildren(node);
	}

	protected abstract int countChildren(Object node);

}
