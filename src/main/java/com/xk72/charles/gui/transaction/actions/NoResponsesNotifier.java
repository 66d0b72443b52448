/*
 * Runnable that tells the user, in a Save All dialog parented to the component that fired the save
 * task's event, that no responses were saved.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.Component;

class NoResponsesNotifier
  implements Runnable
{
  final SaveTransactionsTask task;
  
  NoResponsesNotifier(SaveTransactionsTask task)
  {
    this.task = task;
  }
  
  public void run()
  {
    ExtendedJOptionPane.showMessage((Component)this.task.event.getSource(), "No responses were found to save.", "Save All", 0);
  }
}
