/*
 * Table for the FLV viewer that packs column 0 to its content with a margin argument of 5 and
 * stretches column 1 over the remaining width.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.table.TableModel;

class FlvBodyTable extends MemoryJTable {
    final FlvViewer viewer;
    FlvBodyTable(FlvViewer viewer, TableModel dm, String name) {
        super(dm, name);
        this.viewer = viewer;
    }

    @Override
    protected void layoutColumns() {
        TableUtils.packColumn(this, 0, 5);
        TableUtils.fillColumn(this, 1);
    }
}
