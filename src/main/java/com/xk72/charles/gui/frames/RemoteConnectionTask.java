/*
 * A Runnable posted to the Swing thread when a connection reaches a remote. It records the event's
 * remote or external-proxy endpoint on that connection's row in the table model.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.ProxyEvent;

class RemoteConnectionTask implements Runnable
{
  final ProxyEvent event;
  final ActiveConnectionsListener listener;

  RemoteConnectionTask(ActiveConnectionsListener listener, ProxyEvent event)
  {
    this.listener = listener;
    this.event = event;
  }

  public void run()
  {
    listener.frame.activeTableModel.remoteConnection(event.getConnection(), event);
  }
}
