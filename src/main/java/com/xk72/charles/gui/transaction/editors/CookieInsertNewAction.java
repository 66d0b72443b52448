/*
 * Popup action in the cookie editor table that, when chosen, adds a new cookie to the editable
 * cookie table model.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Popup action that appends a new cookie row.
 */
class CookieInsertNewAction extends AbstractAction {
  final CookieTablePopupListener popupListener;
  final CookieEditor.EditableCookieTableModel model;

  CookieInsertNewAction(CookieTablePopupListener popupListener, String name, CookieEditor.EditableCookieTableModel model) {
    super(name);
    this.popupListener = popupListener;
    this.model = model;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The current row count is one past the last index, so a three-row table passes 3 as the
    // position.
    model.addNewCookie(model.getRowCount());
  }
}
