/*
 * Fills in the request side of TransactionViewPanelBase: the title "Request", a divider-location
 * key of its own, a new TransactionViewerPopupMenu for each transaction, and split pane index 1.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.model.Transaction;

import java.util.List;

/**
 * Request view panel.
 * 
 */
public class RequestViewPanel extends TransactionViewPanelBase {

    /**
     * This key differs from the one in ResponseViewPanel, so the two panels keep separate divider
     * positions.
     */
    private static final String DIVIDER_LOCATION_KEY = "TransactionViewPanel.requestSplitPane.dividerLocation";
    
    /**
     * Creates the request view panel.
     */
    public RequestViewPanel(List<TransactionViewer> activeViewers, List<TransactionViewer> otherViewers, boolean keepLoaded) {
        super("Request", activeViewers, otherViewers, keepLoaded);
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
        // ResponseViewPanel returns 2 here, so the two panels never report the same index.
        return 1;
    }
}
