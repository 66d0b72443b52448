/*
 * A Runnable posted to the Swing thread when a connection terminates. It marks that connection's
 * row Complete in the frame's table model, and trim removes the row later.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.Connection;

class ConnectionRemoveTask implements Runnable
{
  final Connection connection;
  final ActiveConnectionsListener listener;

  ConnectionRemoveTask(ActiveConnectionsListener listener, Connection connection)
  {
    this.listener = listener;
    this.connection = connection;
  }

  public void run()
  {
    listener.frame.activeTableModel.remove(connection);
  }
}
