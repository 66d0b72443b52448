/*
 * Shows a context menu on the connections table that offers Cancel and Terminate for the
 * connection under the mouse. Popup triggers are caught on press and on release, because platforms
 * differ in which of the two carries the trigger. The shared menu builder reads the clicked row's
 * connection from the table model.
 */
package com.xk72.charles.gui.frames;

import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.proxy.Connection;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

class ConnectionTablePopupListener extends DoubleClickDetailListener {

    final ActiveConnectionsFrame frame;

    ConnectionTablePopupListener(ActiveConnectionsFrame frame, int column) {
        super(column);
        this.frame = frame;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
            // The event is consumed so that later listeners see the popup gesture as already
            // handled.
            e.consume();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
            e.consume();
        }
    }

    private void showPopupMenu(MouseEvent event) {
        final JTable table = (JTable) event.getSource();
        // column -1 returns the row's Connection itself
        final Connection connection = (Connection) table.getValueAt(table.rowAtPoint(event.getPoint()), -1);

        final JPopupMenu menu = new JPopupMenu();

        // Both menu actions are bound to this one connection, captured when the menu is built.
        menu.add(new CloseConnectionAction(this, "Cancel", connection));

        menu.add(new ShutdownConnectionAction(this, "Terminate", connection));

        menu.show((Component) event.getSource(), event.getX(), event.getY());
    }
}
