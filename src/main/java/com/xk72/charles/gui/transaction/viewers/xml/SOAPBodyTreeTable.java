/*
 * Tree table for the SOAP body viewer. On every layout it packs column 0, hands column 2 to
 * TableUtils.fillColumn, then runs the standard layout.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

class SOAPBodyTreeTable extends JTreeTable {
    final SoapViewer outer;

    SOAPBodyTreeTable(SoapViewer soapBodyViewer, TreeTableModel model) {
        super(model);
        this.outer = soapBodyViewer;
    }

    public void doLayout() {
        TableUtils.packColumn(this, 0, 5);
        TableUtils.fillColumn(this, 2);
        super.doLayout();
    }
}
