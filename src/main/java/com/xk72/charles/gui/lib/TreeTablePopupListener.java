/*
 * On a popup trigger over a tree-table, makes sure the row under the pointer is selected and, when
 * ExpandPathAction.canExpand accepts the selection, shows a menu with expand and collapse actions
 * for all selected paths. The menu is placed on the table using the event's coordinates, which are
 * also used to find the tree path.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.lib.actions.CollapsePathAction;
import com.xk72.charles.gui.lib.actions.ExpandPathAction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

class TreeTablePopupListener extends MouseAdapter {
  final JTree tree;
  final JTable table;

  TreeTablePopupListener(JTree tree, JTable table) {
    this.tree = tree;
    this.table = table;
  }

  public void mousePressed(final MouseEvent e) {
    if (e.isPopupTrigger()) {
      showPopup(e);
    }
  }

  public void mouseReleased(final MouseEvent e) {
    if (e.isPopupTrigger()) {
      showPopup(e);
    }
  }

  private void selectPathAt(MouseEvent e) {
    TreePath path = this.tree.getPathForLocation(e.getX(), e.getY());
    // A click inside an existing selection keeps it, so a multi-row selection survives; a click
    // elsewhere replaces it, and a click on empty space gives a null path, which clears the
    // selection.
    if (!this.tree.isPathSelected(path)) {
      this.tree.setSelectionPath(path);
    }
  }

  private void showPopup(MouseEvent e) {
    selectPathAt(e);
    TreePath[] paths = this.tree.getSelectionPaths();
    // With nothing selected no menu appears.
    if (paths != null) {
      if (ExpandPathAction.canExpand(this.tree, paths)) {
        JPopupMenu menu = new JPopupMenu();
        menu.add(new ExpandPathAction(this.tree, paths));
        menu.add(new CollapsePathAction(this.tree, paths));
        menu.show(this.table, e.getX(), e.getY());
      }
    }
  }
}
