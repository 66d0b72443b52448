package com.xk72.charles.gui.transaction.chart;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Popup action that exports the owning chart table to a JPG file.
 */
class ChartTableMouseListener$1$1 extends AbstractAction {
    final ChartTableMouseListener this$1;

    ChartTableMouseListener$1$1(ChartTableMouseListener chartTableMouseListener, String name) {
        super(name);
        this$1 = chartTableMouseListener;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this$1.table.export();
    }
}
