/*
 * Deletes one row of the editable cookie table model. The row index is fixed when the popup builds
 * the action, so the action deletes the row the menu was opened on, even if the table selection
 * changes before the user chooses it.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Popup action that deletes the cookie row the menu was opened on.
 */
class CookieDeleteAction extends AbstractAction {
  final CookieTablePopupListener popupListener;
  final CookieEditor.EditableCookieTableModel model;
  final int row;

  CookieDeleteAction(CookieTablePopupListener popupListener, String name, CookieEditor.EditableCookieTableModel model, int row) {
    super(name);
    this.popupListener = popupListener;
    this.model = model;
    this.row = row;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    model.deleteCookie(row);
  }
}
