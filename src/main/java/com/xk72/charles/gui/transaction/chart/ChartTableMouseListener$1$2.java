package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction;

import java.awt.datatransfer.Transferable;

/**
 * Clipboard action that copies a freshly rendered image of the chart table.
 */
class ChartTableMouseListener$1$2 extends CopyToClipboardAction {
    final ChartTableMouseListener this$1;

    ChartTableMouseListener$1$2(ChartTableMouseListener chartTableMouseListener, String name) {
        super(name);
        this$1 = chartTableMouseListener;
    }

    @Override
    protected Transferable getBody() {
        return new ImageTransferable(this$1.table.createImage());
    }
}
