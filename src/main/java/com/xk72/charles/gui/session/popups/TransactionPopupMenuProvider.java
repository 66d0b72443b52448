/*
 * Exposes a transaction popup menu's transaction to actions through TransactionHolder, reading the
 * menu's field on every call so later changes to it are seen.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.transaction.actions.TransactionHolder;
import com.xk72.charles.model.Transaction;

class TransactionPopupMenuProvider implements TransactionHolder {
    final TransactionPopupMenu menu;

    TransactionPopupMenuProvider(TransactionPopupMenu menu) {
        this.menu = menu;
    }

    @Override
    public Transaction getTransaction() {
        return menu.transaction;
    }
}
