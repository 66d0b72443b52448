package com.xk72.charles.gui.transaction.popups;

import com.xk72.charles.gui.session.popups.TransactionPopupMenu;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseEvent;

/**
 * Context menu shown inside a transaction viewer. It has no navigator, so only the
 * transaction's own items are offered, without the node-level actions of the session views.
 */
public class TransactionViewerPopupMenu extends TransactionPopupMenu {

    public TransactionViewerPopupMenu(Transaction transaction) {
        // The three nulls give the menu no navigator, so only the transaction's own items are
        // built.
        super(transaction, null, null, null);
    }

    @Override
    protected void prepare(MouseEvent e) {
        // The mouse event is ignored; prepare(false) runs every time.
        prepare(false);
    }
}
