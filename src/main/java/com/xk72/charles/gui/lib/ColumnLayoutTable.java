/*
 * A JTable that adjusts its columns on each layout pass before the standard layout runs. It packs
 * column 0 for auto-resize models, then applies an optional callback.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JTable;
import javax.swing.table.TableModel;

class ColumnLayoutTable extends JTable {

    final RowTableModel tableModel;
    final TableCallback tableLayout;
    final ValueBinding helper;

    ColumnLayoutTable(ValueBinding helper, TableModel dm, RowTableModel tableModel, TableCallback tableLayout) {
        super(dm);
        this.helper = helper;
        this.tableModel = tableModel;
        this.tableLayout = tableLayout;
    }

    @Override
    public void doLayout() {
        if (tableModel instanceof AutoResizeTableModel) {
            // Only column 0 is packed, and only when the model is an AutoResizeTableModel.
            TableUtils.packColumn(this, 0, 15);
        }

        if (tableLayout != null) {
            tableLayout.apply(this);
        }

        // Called last, so the standard layout works from the widths set above.
        super.doLayout();
    }
}
