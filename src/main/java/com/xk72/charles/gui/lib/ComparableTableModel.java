/*
 * Table model contract exposing a comparable value for each cell (row i, column j) and the class
 * of those values for column j.
 */
package com.xk72.charles.gui.lib;

public interface ComparableTableModel {

  public Object getComparableValueAt(int i, int j);

  public Class<?> getComparableColumnClass(int j);
}
