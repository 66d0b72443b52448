/*
 * Pushes the current external proxy configuration to every registered server whenever the watched
 * property changes; the event contents are not used.
 */
package com.renleto;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ExternalProxyListener implements PropertyChangeListener {
   final ProxyManager manager;

   ExternalProxyListener(ProxyManager manager) {
      this.manager = manager;
   }

   public void propertyChange(PropertyChangeEvent evt) {
      this.manager.refreshExternalProxy();
   }
}
