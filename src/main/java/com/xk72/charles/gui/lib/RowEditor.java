/*
 * Callback contract for adding a new bean to, or editing a given row of, a RowTableModel.
 */
package com.xk72.charles.gui.lib;

public interface RowEditor<T> {

  public void newRow(T bean, RowTableModel<T> model);

  public void editRow(int row, RowTableModel<T> model);
}
