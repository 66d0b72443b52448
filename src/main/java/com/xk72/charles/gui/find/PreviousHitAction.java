/*
 * Forwards the previous-result button press to the dialog's selectPreviousHit, which moves the
 * selection to the earlier hit.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action bound to the previous result button.
 */
@SuppressWarnings("serial")
class PreviousHitAction implements ActionListener {
  final AdvancedFindDialog dialog;

  PreviousHitAction(AdvancedFindDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    this.dialog.selectPreviousHit();
  }
}
