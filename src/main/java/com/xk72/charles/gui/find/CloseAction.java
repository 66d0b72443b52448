/*
 * Hides the advanced find dialog when the action fires; setVisible(false) only makes it invisible
 * and does not dispose it.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action to close the advanced find dialog.
 */
class CloseAction implements ActionListener {
  final AdvancedFindDialog dialog;
  
  CloseAction(AdvancedFindDialog dialog) {
    this.dialog = dialog;
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    this.dialog.setVisible(false);
  }
}
