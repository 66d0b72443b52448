/*
 * Popup menu action that asks the cookie model to add a new cookie and then expands that cookie's
 * node in the popup listener's tree, so the new entry's rows are visible at once.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

class AddCookieAction extends AbstractAction {
  final CookieTreeTableModel val$tableModel;
  final SetCookieTablePopupListener val$popupListener;

  AddCookieAction(SetCookieTablePopupListener popupListener, String name, CookieTreeTableModel tableModel) {
    super(name);
    this.val$popupListener = popupListener;
    this.val$tableModel = tableModel;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    Object model = this.val$tableModel.addNewCookie();
    // The path is root then the new node, so the new cookie must be a direct child of the model
    // root for the expansion to find it.
    this.val$popupListener.table.getTree().expandPath(new TreePath(new Object[]{this.val$tableModel.getRoot(), model}));
  }
}
