/*
 * Tree table for the SWF body viewer whose layout packs column 0 to its content with a margin
 * argument of 5 and gives column 1 the rest.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

class SwfBodyTreeTable extends JTreeTable {
    final SWFBodyViewer viewer;

    SwfBodyTreeTable(SWFBodyViewer viewer, TreeTableModel model) {
        super(model);
        this.viewer = viewer;
    }

    @Override
    public void doLayout() {
        TableUtils.packColumn(this, 0, 5);
        TableUtils.fillColumn(this, 1);
        // The widths are set first, so the standard layout uses them.
        super.doLayout();
    }
}
