package com.xk72.proxy;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A remote connection to a resolved address and port
 * that may be used again for later requests to the
 * same destination.
 */
public abstract class KeepAliveConnection extends SocketRemoteConnection {
   /**
    * Address for this connection, used to check 
    * whether a subsequent call requires a different address
    */
   protected InetAddress address;
   protected int port;

   public void reconnect(ProxyEvent p) throws IOException{
      close();
      connect(p);
   }

   @Override
   public boolean isConnected() {
      return socket != null;
   }

   public InetAddress getAddress(){
      return address;
   }

   public int getPort(){
      return port;
   }

   /**
    * Call only when isConnected() is true; before a socket is assigned this dereferences null.
    */
   public int getLocalPort() {
      return socket.getLocalPort();
   }

   @Override
   public boolean isForOtherTarget(ProxyEvent p) {
      return 
         // address must match, hostname might be different
         !equalsNullSafe(p.getRemoteAddress(), address) || p.getRemotePort() != port;
   }

   /**
    * Two nulls count as equal, so an unset address matches a request with no remote address.
    */
   protected boolean equalsNullSafe(Object obj1, Object obj2) {
      if (obj1 == null && obj2 == null)
         return true;
      else if (obj1 == null || obj2 == null)
         return false;
      else
         return obj1.equals(obj2);
   }
}
