package com.xk72.charles.gui.lib;

import javax.swing.table.TableColumnModel;

/**
 * Receives a table column model.
 */
public interface ColumnModelListener {
	/**
	 * Called with a column model
	 * 
	 * @param cm
	 *            the column model
	 */
	public void onColumnModelChanged(TableColumnModel cm);
}
