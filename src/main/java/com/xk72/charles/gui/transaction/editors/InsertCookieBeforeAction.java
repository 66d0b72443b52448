/*
 * Popup menu action that asks the cookie model to insert a new cookie before the captured cookie,
 * then expands the new node in the popup listener's tree so its rows show.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

import com.xk72.charles.lib.cookies.SetCookie;

class InsertCookieBeforeAction extends AbstractAction {
  final CookieTreeTableModel val$tableModel;
  final SetCookie val$cookie;
  final SetCookieTablePopupListener val$popupListener;

  InsertCookieBeforeAction(SetCookieTablePopupListener popupListener, String name, CookieTreeTableModel tableModel, SetCookie cookie) {
    super(name);
    this.val$popupListener = popupListener;
    this.val$tableModel = tableModel;
    this.val$cookie = cookie;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    Object model = this.val$tableModel.insertBefore(this.val$cookie);
    // The path runs from the root straight to the new node, so the new cookie must be a direct
    // child of the model root.
    this.val$popupListener.table.getTree().expandPath(new TreePath(new Object[]{this.val$tableModel.getRoot(), model}));
  }
}
