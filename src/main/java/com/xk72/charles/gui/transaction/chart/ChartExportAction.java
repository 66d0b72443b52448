/*
 * Passes the export request on to the chart table held by the mouse listener. The table is read
 * from the listener on each click, not when the action is built.
 */
package com.xk72.charles.gui.transaction.chart;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ChartExportAction extends AbstractAction {
    final ChartTableMouseListener listener;

    ChartExportAction(ChartTableMouseListener chartTableMouseListener, String name) {
        super(name);
        listener = chartTableMouseListener;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        listener.table.export();
    }
}
