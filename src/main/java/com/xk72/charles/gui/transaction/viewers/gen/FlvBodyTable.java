package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.table.TableModel;

/**
 * Fits column 0 to its content and lets column 1 fill the rest.
 */
class FlvBodyTable extends MemoryJTable {
    final FLVBodyViewer viewer;
    FlvBodyTable(FLVBodyViewer viewer, TableModel dm, String name) {
        super(dm, name);
        this.viewer = viewer;
    }

    @Override
    protected void layoutColumns() {
        TableUtils.sizeColumnToFit(this, 0, 5);
        TableUtils.fillColumn(this, 1);
    }
}
