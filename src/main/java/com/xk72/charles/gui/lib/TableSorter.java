package com.xk72.charles.gui.lib;

/**
 * Sorts a table by one of its columns.
 */
public interface TableSorter {

	public void sortByColumn(int column, boolean ascending);
}
