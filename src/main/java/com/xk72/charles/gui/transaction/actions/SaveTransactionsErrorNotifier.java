/*
 * Runnable that shows the IOException from a SaveTransactionsTask in a Save All dialog. The dialog
 * is parented to the component that triggered the save. The task queues this runnable onto the
 * Swing event thread.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.Component;
import java.io.IOException;

class SaveTransactionsErrorNotifier
  implements Runnable
{
  final IOException exception;
  final SaveTransactionsTask task;
  
  SaveTransactionsErrorNotifier(SaveTransactionsTask task, IOException exception)
  {
    this.task = task;
    this.exception = exception;
  }
  
  public void run()
  {
    ExtendedJOptionPane.showMessage((Component)this.task.event.getSource(), this.exception, "Save All", 0);
  }
}
