/*
 * Shows a context menu on the cookie table when the platform's popup trigger fires. A click over a
 * row offers Delete, Insert Before and Insert After, all bound to that row's model index. A click
 * on empty space offers only Insert New.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

class CookieTablePopupListener extends MouseAdapter {
    final JTable table;
    final CookieEditor editor;

    CookieTablePopupListener(CookieEditor cookieEditor, JTable table) {
        this.editor = cookieEditor;
        this.table = table;
    }

    @Override
    public void mousePressed(MouseEvent mouseEvent) {
        // Both press and release are checked because the platforms differ on which event counts as
        // the popup trigger.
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
        int row = this.table.rowAtPoint(mouseEvent.getPoint());
        // The view row is converted to a model index so actions hit the right cookie when the
        // table is sorted or filtered; -1 means no row was under the mouse.
        int modelRowIndex = row < 0 ? -1 : this.table.convertRowIndexToModel(row);
        CookieEditor.EditableCookieTableModel model = (CookieEditor.EditableCookieTableModel) this.table.getModel();
        JPopupMenu menu = new JPopupMenu();
        if (modelRowIndex < 0) {
            menu.add(new CookieInsertNewAction(this, "Insert New", model));
        } else {
            menu.add(new CookieDeleteAction(this, "Delete", model, modelRowIndex));
            menu.add(new CookieInsertBeforeAction(this, "Insert Before", model, modelRowIndex));
            menu.add(new CookieInsertAfterAction(this, "Insert After", model, modelRowIndex));
        }

        menu.show((Component) mouseEvent.getSource(), mouseEvent.getX(), mouseEvent.getY());
    }
}
