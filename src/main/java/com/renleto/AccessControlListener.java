/*
 * Re-reads the proxy manager's access control list whenever the watched configuration property
 * changes, ignoring the event's old and new values.
 */
package com.renleto;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class AccessControlListener implements PropertyChangeListener {
   final ProxyManager manager;

   AccessControlListener(ProxyManager manager) {
      this.manager = manager;
   }

   public void propertyChange(PropertyChangeEvent evt) {
      this.manager.reloadAccessControl();
   }
}
