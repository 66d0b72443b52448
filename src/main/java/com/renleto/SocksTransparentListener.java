/*
 * Passes the watched property's new boolean value straight to the SOCKS server's
 * setSslInterception. The new value must be a non-null Boolean, or the cast and unboxing throw.
 */
package com.renleto;

import com.xk72.proxy.socks.server.SOCKSProxyServer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SocksTransparentListener implements PropertyChangeListener {
   final SOCKSProxyServer socksServer;
   final ProxyManager manager;

   SocksTransparentListener(ProxyManager manager, SOCKSProxyServer socksServer) {
      this.manager = manager;
      this.socksServer = socksServer;
   }

   public void propertyChange(PropertyChangeEvent evt) {
      this.socksServer.setSslInterception(((Boolean) evt.getNewValue()).booleanValue());
   }
}
