/*
 * Copy action for a chart. getBody renders the listener's table with createImage and wraps the
 * image in an ImageTransferable, which it returns to the CopyToClipboardAction base as the content
 * to copy.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction;

import java.awt.datatransfer.Transferable;

class ChartCopyAction extends CopyToClipboardAction {
    final ChartTableMouseListener listener;

    ChartCopyAction(ChartTableMouseListener chartTableMouseListener, String name) {
        super(name);
        listener = chartTableMouseListener;
    }

    @Override
    protected Transferable getBody() {
        return new ImageTransferable(listener.table.createImage());
    }
}
