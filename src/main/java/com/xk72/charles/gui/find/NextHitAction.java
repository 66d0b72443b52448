/*
 * Forwards the next-result button press to the dialog's selectNextHit, which moves the selection
 * to the following hit.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action bound to the next result button.
 */
@SuppressWarnings("serial")
class NextHitAction implements ActionListener {
  final AdvancedFindDialog dialog;

  NextHitAction(AdvancedFindDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    this.dialog.selectNextHit();
  }
}
