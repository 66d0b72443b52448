/*
 * Context menu for a validator transaction that offers two actions. One copies the URL of the
 * transaction's source, and the other repeats with validation over the menu's nodes.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.transaction.actions.CopyURLAction;
import com.xk72.charles.gui.transaction.actions.RepeatAndValidateAction;
import com.xk72.charles.validator.ValidatorTransaction;
import com.xk72.net.Location;

import java.awt.event.MouseEvent;

public class ValidatorTransactionPopupMenu extends AbstractModelNodePopupMenu {
    private final ValidatorTransaction transaction;

    public ValidatorTransactionPopupMenu(final ValidatorTransaction transaction, final Navigator<?> navigator) {
        super(transaction, navigator, null, null);
        this.transaction = transaction;
    }

    /**
     * The items are added each time the menu is prepared, and the mouse event is not used.
     */
    protected void prepare(MouseEvent evt) {

        add(new CopyURLAction(transaction.getSource()));

        add(new RepeatAndValidateAction(nodes));
    }

    protected Location toLocation() {
        // This menu has no location, so any caller asking it for one gets an exception.
        throw new UnsupportedOperationException();
    }
}
