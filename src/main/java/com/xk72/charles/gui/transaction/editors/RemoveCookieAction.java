/*
 * Popup menu action that removes the captured cookie from the cookie model; nothing is expanded
 * afterwards because no new node is shown.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.xk72.charles.lib.cookies.SetCookie;

class RemoveCookieAction extends AbstractAction {
  final CookieTreeTableModel val$tableModel;
  final SetCookie val$cookie;
  final SetCookieTablePopupListener val$popupListener;

  RemoveCookieAction(SetCookieTablePopupListener popupListener, String name, CookieTreeTableModel tableModel, SetCookie cookie) {
    super(name);
    this.val$popupListener = popupListener;
    this.val$tableModel = tableModel;
    this.val$cookie = cookie;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    this.val$tableModel.removeCookie(this.val$cookie);
  }
}
