/*
 * An action that passes null as the logging level to the startup configuration held by its
 * LogPopupListener, where FineLoggingAction passes FINE.
 */
package com.xk72.charles.gui.frames;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ClearLoggingAction extends AbstractAction
{
  final LogPopupListener owner;

  ClearLoggingAction(LogPopupListener owner, String actionName)
  {
    super(actionName);
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent actionEvent)
  {
    owner.configuration.setLoggingLevel(null);
  }
}
