/*
 * Action that brings the transaction view's Validator tab to the front by selecting the message
 * panel's view in the frame's tabbed pane.
 */
package com.xk72.charles.validator.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ValidatorTabAction extends AbstractAction {
  final ValidatorTransactionViewFrame frame;

  ValidatorTabAction(ValidatorTransactionViewFrame frame, String name) {
    super(name);
    this.frame = frame;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    frame.tabbedPane.setSelectedComponent(frame.messagePanel.getView());
  }

}
