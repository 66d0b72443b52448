package com.xk72.charles.gui.transaction.editors;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Popup action that inserts a new cookie row before the one the menu was opened on.
 */
class CookieInsertBeforeAction extends AbstractAction {
  final CookieTablePopupListener popupListener;
  final CookieEditor.EditableCookieTableModel model;
  final int row;

  CookieInsertBeforeAction(CookieTablePopupListener popupListener, String name, CookieEditor.EditableCookieTableModel model, int row) {
    super(name);
    this.popupListener = popupListener;
    this.model = model;
    this.row = row;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Inserting at the clicked index pushes that cookie, and every row after it, down by one.
    model.addNewCookie(row);
  }
}
