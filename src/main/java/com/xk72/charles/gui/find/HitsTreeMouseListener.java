/*
 * Handles the mouse on the find dialog's hits tree. A plain double click runs the tree's "open"
 * action from its action map. A popup trigger over a row shows a one-item menu for removing the
 * selected hits. The popup check runs on both press and release, because platforms report the
 * trigger on different ones.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

/**
 * Double-clicking a hit reveals it like Enter does; the popup offers removing the selected hits.
 */
class HitsTreeMouseListener extends MouseAdapter {
    final AdvancedFindDialog dialog;

    HitsTreeMouseListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // The popup-trigger check keeps a trigger click from also revealing the hit.
        if (e.getClickCount() == 2 && !e.isPopupTrigger()) {
            dialog.tree.getActionMap().get("open").actionPerformed(new ActionEvent(dialog.tree, ActionEvent.ACTION_PERFORMED, "open"));
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        showPopupIfTrigger(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        showPopupIfTrigger(e);
    }

    private void showPopupIfTrigger(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        // A click on empty tree space has no path and shows no menu.
        TreePath path = dialog.tree.getPathForLocation(e.getX(), e.getY());
        if (path == null) {
            return;
        }
        // A click outside the current selection selects the clicked row first.
        if (!dialog.tree.isPathSelected(path)) {
            dialog.tree.setSelectionPath(path);
        }
        // A new menu is built each time, and the remove action is given this listener.
        JPopupMenu popup = new JPopupMenu();
        popup.add(new RemoveSelectedHitsAction(this, "Remove"));
        popup.show(dialog.tree, e.getX(), e.getY());
    }
}
