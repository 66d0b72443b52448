/*
 * A popup action that calls reset() on the connection it was built with, where
 * CloseConnectionAction calls finish(). A null connection makes the action do nothing.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.Connection;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ShutdownConnectionAction extends AbstractAction
{
  final Connection connection;

  final ConnectionTablePopupListener owner;

  ShutdownConnectionAction(ConnectionTablePopupListener owner, String actionName, Connection connection)
  {
    super(actionName);
    this.owner = owner;
    this.connection = connection;
  }

  public void actionPerformed(ActionEvent actionEvent)
  {
    if (connection != null)
      connection.reset();
  }
}
