/*
 * Writes a bean into a RowTableModel: a negative index appends it as a new row, any other index
 * replaces the row at that index.
 */
package com.xk72.charles.gui.lib;

class RowSetter implements Consumer {
  final int index;
  final RowTableModel rows;

  final AbstractSettingsFormPanel panel;

  RowSetter(AbstractSettingsFormPanel p, int index, RowTableModel rows) {
    this.panel = p;
    this.index = index;
    this.rows = rows;
  }

  @Override
  public void accept(Object bean) {
    if (index < 0) {
      rows.addRow(bean);
    } else {
      rows.setRowAt(index, bean);
    }
  }
}
