package com.xk72.charles.gui.lib.treetable;

/**
 * A NodeTreeTableModel under the name some viewers and editors use for a model with named
 * columns.
 */
public class ColumnTreeTableModel extends NodeTreeTableModel {

	public ColumnTreeTableModel(Object root) {
		super(root);
	}
}
