/*
 * An action that sets the startup configuration's logging level to LogFrame.FINE_LEVEL, which is
 * Level.FINE. ClearLoggingAction sets the level back to null.
 */
package com.xk72.charles.gui.frames;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class FineLoggingAction extends AbstractAction
{
  final LogPopupListener owner;

  FineLoggingAction(LogPopupListener owner, String actionName)
  {
    super(actionName);
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent actionEvent)
  {
    owner.configuration.setLoggingLevel(LogFrame.FINE_LEVEL);
  }
}
