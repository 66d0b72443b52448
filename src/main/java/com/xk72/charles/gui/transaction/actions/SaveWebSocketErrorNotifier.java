/*
 * Runnable that shows the IOException from a SaveWebSocketMessagesTask in a Save All dialog. The
 * dialog is parented to the component that triggered the save, and the task queues the runnable
 * onto the Swing event thread.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.Component;
import java.io.IOException;

class SaveWebSocketErrorNotifier
  implements Runnable
{
  final IOException exception;
  final SaveWebSocketMessagesTask task;
  
  SaveWebSocketErrorNotifier(SaveWebSocketMessagesTask task, IOException exception)
  {
    this.task = task;
    this.exception = exception;
  }
  
  public void run()
  {
    ExtendedJOptionPane.showMessage((Component)this.task.event.getSource(), this.exception, "Save All", 0);
  }
}
