/*
 * Tree table for the authentication viewer whose layout packs column 0 to its content with a
 * margin argument of 5 and gives column 1 the remaining width.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

class AuthenticationTreeTable extends JTreeTable {
    final AuthenticationViewer viewer;
    AuthenticationTreeTable(AuthenticationViewer viewer, TreeTableModel treeModel) {
        super(treeModel);
        this.viewer = viewer;
    }

    @Override
    public void doLayout() {
        TableUtils.packColumn(this, 0, 5);
        TableUtils.fillColumn(this, 1);
        // Column widths are set before the standard layout runs, so it works with them.
        super.doLayout();
    }
}
