/*
 * Shows a context menu for the owning pane's current selection on a popup-trigger click. A single
 * Transaction, Path or Host gets the menu for its type, any other count of nodes gets the
 * multi-node menu, and a null selection gets none.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.session.popups.HostPopupMenu;
import com.xk72.charles.gui.session.popups.MultipleNodePopupMenu;
import com.xk72.charles.gui.session.popups.PathPopupMenu;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TablePopupHandler extends MouseAdapter {
    final GeneralViewerPane owner;

    TablePopupHandler(GeneralViewerPane owner) {
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }
        // Both press and release are checked because platforms differ on which of the two is the
        // popup trigger.
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
    }

    private void showPopup(MouseEvent e) {
        if (owner.selectedNodes != null) {
            // A single node of any other type shows no menu, while an empty array goes to the
            // multiple-node menu.
            if (owner.selectedNodes.length == 1) {
                ModelNode node = owner.selectedNodes[0];
                if (node instanceof Transaction) {
                    new TransactionViewerPopupMenu((Transaction) node).show(e);
                } else if (node instanceof Path) {
                    new PathPopupMenu((Path) node, null, null, null).show(e);
                } else if (node instanceof Host) {
                    new HostPopupMenu((Host) node, null, null, null).show(e);
                }
            } else {
                new MultipleNodePopupMenu(owner.selectedNodes, null, null, null).show(e);
            }
        }

        // The event is consumed even when no menu is shown, so listeners that check isConsumed
        // skip it.
        e.consume();
    }


}
