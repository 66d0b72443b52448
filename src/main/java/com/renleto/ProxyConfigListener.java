/*
 * Re-applies the proxy configuration on each change, rebinding ports and updating SSL settings on
 * every server, and turns on the system-level proxy settings only when both binds succeed and a
 * port is bound.
 */
package com.renleto;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ProxyConfigListener implements PropertyChangeListener {
   final ProxyManager manager;

   ProxyConfigListener(ProxyManager manager) {
      this.manager = manager;
   }

   public void propertyChange(PropertyChangeEvent evt) {
      if (this.manager.applyProxyConfiguration()) {
         // Proxy config changed and successfully bound - update proxy intercept settings
         int httpPort = this.manager.getHttpPort();
         int socksPort = this.manager.getSocksPort();
         // Each getter returns -1 for an unbound server, so this needs at least one bound port.
         if (httpPort != -1 || socksPort != -1) {
            SystemProxySettings.enableWindowsProxy();
            SystemProxySettings.enableMacOSProxy();
            SystemProxySettings.enableMozillaProxy(false);
         }
      }
   }
}
