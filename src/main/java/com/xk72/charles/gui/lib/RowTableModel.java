package com.xk72.charles.gui.lib;

import java.util.List;

import javax.swing.table.TableModel;

/**
 * A row table model stores rows of a specific type.
 *
 * @param <T> the type of the data
 */
public interface RowTableModel<T> extends TableModel {
	/**
	 * True if a row is removable.
	 * 
	 * @param row
	 *            - the index in the model
	 * @return true if the row can be removed
	 */
	boolean isRemovable(int row);
	
	/**
	 * Removes a set of rows.
	 * 
	 * @param rows
	 *            the row indexes in the model
	 * @param where
	 *            the corresponding positions for the rows
	 */
	void removeRows(int[] rows,int[] where);
	
	/**
	 * Creates a new element of type T.
	 * 
	 * @return the new row
	 */
	T newRow();
	
	/**
	 * Add a row.
	 * 
	 * @param row
	 *            - the new row
	 * @return the index that the row was added.
	 */
	int addRow(T row);
	
	/**
	 * Gets a row by index
	 * @param index the index to get
	 * @return the value
	 */
	T getRowAt(int index);
	
	/**
	 * Updates a row by index i.e. replace
	 * @param index the index to update
	 * @param row the value of the row
	 */
	void setRowAt(int index,T row);
	
	/**
	 * Move one or more rows before or after the current position.
	 * 
	 * @param rows
	 *            - a set of rows
	 * @param where
	 *            - how far to move them
	 * @return the new row indexes
	 */
	int[] moveRows(int[] rows,int where);
	
	/**
	 * Gets the rows in the table model
	 * @return the rows
	 */
	List<T> getRows();
	
	/**
	 * Sets the rows in the table model
	 * @param rows the new rows
	 */
	void setRows(List<T> rows);
}
