/*
 * Handles single clicks on a table header by sorting the clicked model column through
 * secondarySorter, toggling direction when the same column is clicked twice in a row.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

class ColumnSortListener
extends MouseAdapter {
  private int lastColumn;
  private boolean ascending;
  final JTable table;
  final TableSorter secondarySorter, primarySorter;

  ColumnSortListener(TableSorter sorter, JTable table, TableSorter secondarySorter) {
    this.primarySorter = sorter;
    this.table = table;
    this.secondarySorter = secondarySorter;
  }

  public void mouseClicked(MouseEvent e) {
    TableColumnModel columnModel = this.table.getColumnModel();
    int viewColumn = columnModel.getColumnIndexAtX(e.getX());
    int column = this.table.convertColumnIndexToModel(viewColumn);
    // Double clicks and clicks outside any column (index -1) are ignored. A new column starts
    // ascending, and because the fields start at 0 and false, a first click on model column 0 is
    // ascending too.
    if (e.getClickCount() == 1 && column != -1) {
      boolean ascending = true;
      if (column == this.lastColumn) {
        ascending = !this.ascending;
      }
      this.lastColumn = column;
      this.ascending = ascending;
      this.secondarySorter.sortByColumn(column, this.ascending);
    }
  }
}
