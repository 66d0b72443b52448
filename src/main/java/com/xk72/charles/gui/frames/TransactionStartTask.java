/*
 * A Runnable posted to the Swing thread on transactionConnect. It raises both the transaction
 * count and the active count on the event's connection row.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.ProxyEvent;

class TransactionStartTask implements Runnable
{
  final ProxyEvent event;
  final ActiveConnectionsListener listener;

  TransactionStartTask(ActiveConnectionsListener listener, ProxyEvent event)
  {
    this.listener = listener;
    this.event = event;
  }

  public void run()
  {
    listener.frame.activeTableModel.transactionStarted(event.getConnection());
  }
}
