/*
 * Action that brings the transaction view's request tab to the front by selecting the request
 * pane's view component in the frame's tabbed pane.
 */
package com.xk72.charles.validator.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RequestTabAction extends AbstractAction {
  final ValidatorTransactionViewFrame frame;

  RequestTabAction(ValidatorTransactionViewFrame frame, String name) {
    super(name);
    this.frame = frame;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    frame.tabbedPane.setSelectedComponent(frame.tabs.getRequestPane().getView());
  }
}
