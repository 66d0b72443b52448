/*
 * Keeps the table's stored column state, a view position and a size per model column, in step with
 * its column model as columns are added, removed or moved, then reapplies sizes and announces the
 * change. Each handler does nothing while table.changingColumns is set, so column changes the
 * table makes itself are not recorded. The first event of any kind initialises the state from the
 * table; later events adjust positions in place. A position of -1 marks a column that is not
 * shown.
 */
package com.xk72.charles.gui.lib;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class ColumnStateListener implements TableColumnModelListener {
  final MemoryJTable table;

  ColumnStateListener(MemoryJTable table) {
    this.table = table;
  }

  public void columnAdded(TableColumnModelEvent e) {
    if (table.changingColumns) {
      return;
    }
    // name is the model index of the added column and indexes both state arrays.
    int name = table.getColumnModel().getColumn(e.getToIndex()).getModelIndex();
    if (!table.columnStates.isInitialised()) {
      table.columnStates.init(table);
      // A zero size marks the column as having no stored width, so the block below assigns one.
      table.columnStates.sizes[name] = 0.0d;
    } else {
      // Columns at or after the insertion point shift right by one; e.g. adding at view index 2
      // moves entries 2 and 3 to 3 and 4, and the new column takes 2.
      for (int x = 0; x < table.columnStates.positions.length; x++) {
        if (table.columnStates.positions[x] >= e.getToIndex()) {
          table.columnStates.positions[x]++;
        }
      }
      table.columnStates.positions[name] = e.getToIndex();
    }

    if (table.columnStates.sizes[name] == 0.0d) {
      // no stored size yet: fixed width columns get their default width, others an equal share
      boolean fixed = table.fixedWidthColumns != null && name < table.fixedWidthColumns.length
          && table.fixedWidthColumns[name];
      if (fixed) {
        table.columnStates.sizes[name] = table.getDefaultWidth(e.getToIndex());
      } else {
        // Integer division of the table width by the column count; e.g. a 600 pixel table with 4
        // columns gives 150.
        table.columnStates.sizes[name] = table.getWidth() / table.getColumnModel().getColumnCount();
      }
    }
    table.applyColumnSizes(table.fixedWidthColumns, table.columnStates.sizes);
    table.columnStates.fireStateChange(table.getColumnModel());
  }

  public void columnRemoved(TableColumnModelEvent e) {
    if (table.changingColumns) {
      return;
    }
    // The header keeps a reference to the column being dragged; if that column has just left the
    // model, the reference is cleared.
    if (table.getTableHeader().getDraggedColumn() != null
        && !containsColumn(table.getTableHeader().getDraggedColumn())) { // clear a dragged column that is no longer in the model
      table.getTableHeader().setDraggedColumn(null);
    }
    if (!table.columnStates.isInitialised()) {
      table.columnStates.init(table);
    } else {
      // The removed column's entry becomes -1 and each column to its right shifts left by one.
      for (int x = 0; x < table.columnStates.positions.length; x++) {
        if (table.columnStates.positions[x] == e.getFromIndex()) {
          table.columnStates.positions[x] = -1;
        } else if (table.columnStates.positions[x] > e.getFromIndex()) {
          table.columnStates.positions[x]--;
        }
      }
    }
    table.applyColumnSizes(table.fixedWidthColumns, table.columnStates.sizes);
    table.columnStates.fireStateChange(table.getColumnModel());
  }

  public void columnMarginChanged(ChangeEvent e) {
    // not interested
  }

  public void columnMoved(TableColumnModelEvent e) {
    if (table.changingColumns) {
      return;
    }
    // A move to the same index changes nothing and fires nothing.
    if (e.getFromIndex() != e.getToIndex()) {
      if (!table.columnStates.isInitialised()) {
        table.columnStates.init(table);
      } else {
        // Positions are rebuilt from the current model rather than shifted: all are cleared to -1,
        // then each shown column records its view index.
        for (int x = 0; x < table.columnStates.positions.length; x++) {
          table.columnStates.positions[x] = -1;
        }
        for (int x = 0; x < table.getColumnCount(); x++) {
          TableColumn col = table.getColumnModel().getColumn(x);
          table.columnStates.positions[col.getModelIndex()] = x;
        }
      }
      table.columnStates.fireStateChange(table.getColumnModel());
    }
  }

  /**
   * Compares columns by identity, not equals.
   */
  private  boolean containsColumn(TableColumn col) {
    TableColumnModel cols = table.getColumnModel();
    for (int x = 0; x < cols.getColumnCount(); x++) {
      if (cols.getColumn(x) == col) {
        return true;
      }
    }
    return false;
  }

  public void columnSelectionChanged(ListSelectionEvent e) {
    // not interested
  }
}
