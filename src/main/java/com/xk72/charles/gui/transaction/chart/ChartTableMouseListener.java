/*
 * Shows a context menu with "Export Chart..." and "Copy Chart" actions over a chart table. The
 * popup trigger is checked on both press and release, because the platform decides which of the
 * two events is the trigger.
 */
package com.xk72.charles.gui.transaction.chart;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

class ChartTableMouseListener extends MouseAdapter {

    final ChartJTable table;

    ChartTableMouseListener(ChartJTable table) {
        this.table = table;
    }

    @Override
    public void mousePressed(MouseEvent event) {
        // The event is consumed after the popup is shown, so other listeners do not also act on
        // the same click.
        if(event.isPopupTrigger()) {
            this.showPopup(event);
            event.consume();
        }
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        if(event.isPopupTrigger()) {
            this.showPopup(event);
            event.consume();
        }
    }

    private void showPopup(MouseEvent event) {
        // A new menu and new actions are built on every trigger, so each action is bound to this
        // listener when the menu opens.
        JPopupMenu popup = new JPopupMenu();
        popup.add(new ChartExportAction(this, "Export Chart..."));
        popup.add(new ChartCopyAction(this, "Copy Chart"));
        popup.show((Component) event.getSource(), event.getX(), event.getY());
    }
}
