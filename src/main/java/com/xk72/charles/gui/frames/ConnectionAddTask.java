/*
 * A Runnable posted to the Swing thread when a connection is established. It adds the connection
 * to the frame's table model, which ignores connections it already tracks.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.Connection;

class ConnectionAddTask implements Runnable
{
  final Connection connection;
  final ActiveConnectionsListener listener;

  ConnectionAddTask(ActiveConnectionsListener listener, Connection connection)
  {
    this.listener = listener;
    this.connection = connection;
  }

  public void run()
  {
    listener.frame.activeTableModel.add(connection);
  }
}
