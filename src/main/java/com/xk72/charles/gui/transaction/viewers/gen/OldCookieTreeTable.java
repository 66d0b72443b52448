/*
 * Tree table for the old cookie viewer whose layout packs column 0 to its content with a margin
 * argument of 5 and gives column 1 the rest.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

class OldCookieTreeTable extends JTreeTable {
    final OldCookieViewer viewer;
    OldCookieTreeTable(OldCookieViewer viewer, TreeTableModel treeModel) {
        super(treeModel);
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
