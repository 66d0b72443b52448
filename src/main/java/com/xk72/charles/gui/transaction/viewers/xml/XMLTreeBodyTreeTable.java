/*
 * Tree table for the XML tree viewer. On every layout it packs columns 0 and 1, hands column 2 to
 * TableUtils.fillColumn, then runs the standard layout.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

class XMLTreeBodyTreeTable extends JTreeTable {
    final XmlTreeViewer outer;

    XMLTreeBodyTreeTable(XmlTreeViewer xmlTreeBodyViewer, TreeTableModel model) {
        super(model);
        this.outer = xmlTreeBodyViewer;
    }

    public void doLayout() {
        TableUtils.packColumn(this, 0, 5);
        TableUtils.packColumn(this, 1, 5);
        TableUtils.fillColumn(this, 2);
        super.doLayout();
    }
}
