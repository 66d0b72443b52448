/*
 * Context menu for the Set-Cookie tree table, shown when the platform's popup trigger fires on
 * press or release. Over empty space it offers Insert New. Over a row it resolves the owning
 * cookie and offers Insert After, Insert Before and Delete for that cookie.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.lib.cookies.SetCookie;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

class SetCookieTablePopupListener extends MouseAdapter {
    final JTreeTable table;
    final SetCookieEditor editor;

    SetCookieTablePopupListener(SetCookieEditor setCookieEditor, JTreeTable table) {
        this.editor = setCookieEditor;
        this.table = table;
    }

    @Override
    public void mousePressed(MouseEvent mouseEvent) {
        if (mouseEvent.isPopupTrigger()) {
            this.showPopupMenu(mouseEvent);
        }

    }

    @Override
    public void mouseReleased(MouseEvent mouseEvent) {
        if (mouseEvent.isPopupTrigger()) {
            this.showPopupMenu(mouseEvent);
        }

    }

    private void showPopupMenu(MouseEvent mouseEvent) {
        CookieTreeTableModel model = (CookieTreeTableModel) this.table.getTreeTableModel();
        // The row index is used only to fetch the cookie; the model's actions then locate it in
        // its list with indexOf.
        int selectedRow = this.table.rowAtPoint(mouseEvent.getPoint());
        JPopupMenu popupMenu = new JPopupMenu();
        if (selectedRow < 0) {
            popupMenu.add(new AddCookieAction(this, "Insert New", model));
        } else {
            // Column -1 yields the owning cookie for both cookie rows and attribute rows, so
            // right-clicking an attribute acts on its parent cookie.
            SetCookie cookie = (SetCookie) this.table.getValueAt(selectedRow, -1);
            if (cookie != null) {
                popupMenu.add(new InsertCookieAfterAction(this, "Insert After", model, cookie));
                popupMenu.add(new InsertCookieBeforeAction(this, "Insert Before", model, cookie));
                popupMenu.add(new RemoveCookieAction(this, "Delete", model, cookie));
            }
        }

        popupMenu.show((Component) mouseEvent.getSource(), mouseEvent.getX(), mouseEvent.getY());
    }
}
