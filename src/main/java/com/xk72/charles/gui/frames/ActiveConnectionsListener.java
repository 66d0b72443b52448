/*
 * Turns proxy callbacks into ActiveTableModel updates. Each callback posts a small Runnable with
 * SwingUtilities.invokeLater, so the model is changed on the Swing event thread. Transactions are
 * paired through TRACKED_ATTRIBUTE on the ProxyEvent. transactionConnect sets it to true.
 * Whichever of complete, exception, blocked or cancel comes first sets it to false and posts its
 * task, so each transaction is counted down at most once.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import javax.swing.SwingUtilities;

class ActiveConnectionsListener extends ProxyAdapter
{
  final ActiveConnectionsFrame frame;

  ActiveConnectionsListener(ActiveConnectionsFrame frame)
  {
    this.frame = frame;
  }

  public void connectionEstablished(Connection connection)
  {
    SwingUtilities.invokeLater(new ConnectionAddTask(this, connection));
  }

  public void connectionTerminated(Connection connection)
  {
    SwingUtilities.invokeLater(new ConnectionRemoveTask(this, connection));
  }

  public void connectedToRemote(final ProxyEvent event)
  {
    // An event without a connection has no row to update.
    if (event.getConnection() == null)
      return;
    SwingUtilities.invokeLater(new RemoteConnectionTask(this, event));
  }

  public void transactionConnect(ProxyEvent event)
  {
    if (event.getConnection() == null)
      return;

    // A second connect on the same event is treated as a broken call order.
    if (isTracked(event))
      throw new IllegalStateException("Transaction connected twice?");

    event.setAttribute(ActiveConnectionsFrame.TRACKED_ATTRIBUTE, Boolean.TRUE);
    SwingUtilities.invokeLater(new TransactionStartTask(this, event));
  }

  public void transactionComplete(ProxyEvent event)
  {
    // Untracked events, such as ones whose connect had no connection or that already ended, are
    // ignored.
    if (!isTracked(event))
      return;
    event.setAttribute(ActiveConnectionsFrame.TRACKED_ATTRIBUTE, Boolean.FALSE);
    SwingUtilities.invokeLater(new CompleteTransactionTask(this, event));
  }

  private boolean isTracked(ProxyEvent event)
  {
    Boolean b = (Boolean)event.getAttribute(ActiveConnectionsFrame.TRACKED_ATTRIBUTE);
    // A missing attribute means the event was never connected, so it counts as untracked.
    return b != null && b;
  }

  public void transactionException(ProxyEvent event)
  {
    if (isTracked(event))
    {
      event.setAttribute(ActiveConnectionsFrame.TRACKED_ATTRIBUTE, Boolean.FALSE);
      SwingUtilities.invokeLater(new CompleteTransactionTaskAlt(this, event));
    }
  }

  public void transactionBlocked(ProxyEvent event)
  {
    if (isTracked(event))
    {
      event.setAttribute(ActiveConnectionsFrame.TRACKED_ATTRIBUTE, Boolean.FALSE);
      SwingUtilities.invokeLater(new CompleteTransactionTaskCopy(this, event));
    }
  }

  public void cancelTransaction(ProxyEvent event)
  {
    if (isTracked(event))
    {
      event.setAttribute(ActiveConnectionsFrame.TRACKED_ATTRIBUTE, Boolean.FALSE);
      SwingUtilities.invokeLater(new CancelTransactionTask(this, event));
    }
  }
}
