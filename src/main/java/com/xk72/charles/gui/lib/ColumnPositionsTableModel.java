package com.xk72.charles.gui.lib;

import javax.swing.table.TableModel;

/**
 * Identifies a model that will provide a list table of columns for showing in
 * the table header popup menu when deciding which columns to show.
 */
public interface ColumnPositionsTableModel extends TableModel {
	/**
	 * Return an optional list of column positions matching the column indexes
	 * in the underlying model. If a value is < 0 the column is hidden
	 * initially; values >= 0 are shown. If this method returns null all
	 * columns will be shown.
	 * 
	 * @return the list of positions.
	 */
	int[] getInitialPositions();

	/**
	 * Each column can have a full (expanded) name where the column name is an
	 * abbreviated name.
	 * 
	 * @param idx
	 *            the index in the underlying model
	 * @return the full name of the column
	 */
	String getColumnFullName(int idx);
}
