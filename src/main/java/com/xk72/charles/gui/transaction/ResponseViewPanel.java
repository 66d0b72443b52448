/*
 * Fills in the response side of TransactionViewPanelBase: the title "Response", a divider-location
 * key of its own, a new TransactionViewerPopupMenu for each transaction, and split pane index 2.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.model.Transaction;

import java.util.List;

/**
 * Response view panel.
 * 
 */
public class ResponseViewPanel extends TransactionViewPanelBase {

    /**
     * This key differs from the one in RequestViewPanel, so the two panels keep separate divider
     * positions.
     */
    private static final String DIVIDER_LOCATION_KEY = "TransactionViewPanel.responseSplitPane.dividerLocation";
    
    /**
     * Creates the response view panel.
     */
    public ResponseViewPanel(List<TransactionViewer> activeViewers, List<TransactionViewer> otherViewers, boolean keepLoaded) {
        super("Response", activeViewers, otherViewers, keepLoaded);
    }

    @Override
    protected String getDividerLocationKey() {
        return DIVIDER_LOCATION_KEY;
    }

    @Override
    protected TransactionViewerPopupMenu createPopupMenu(Transaction transaction) {
        return new TransactionViewerPopupMenu(transaction);
    }
    
    @Override
    protected int getSplitPaneIndex() {
        // RequestViewPanel returns 1 here, so the two panels never report the same index.
        return 2;
    }
}
