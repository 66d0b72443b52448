/*
 * Opens the transaction popup menu for the panel's current transaction when a mouse press or
 * release is the platform's popup trigger.
 */
package com.xk72.charles.gui.transaction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PopupTriggerListener extends MouseAdapter {
    final TransactionViewPanelBase panel;
    
    PopupTriggerListener(TransactionViewPanelBase panel) {
        this.panel = panel;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Both press and release are checked because Swing platforms differ on which of the two
        // events reports isPopupTrigger.
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
    }
    
    private void showPopup(MouseEvent e) {
        // The menu is built anew from panel.transaction on each trigger, through the subclass's
        // createPopupMenu.
        panel.createPopupMenu(panel.transaction).show(e);
    }
}
