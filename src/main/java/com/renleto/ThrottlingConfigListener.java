/*
 * Tells the manager to re-read throttling settings on each change of the watched property;
 * refreshThrottling does nothing while throttling is off.
 */
package com.renleto;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ThrottlingConfigListener implements PropertyChangeListener {
   final ProxyManager manager;

   ThrottlingConfigListener(ProxyManager manager) {
      this.manager = manager;
   }

   public void propertyChange(PropertyChangeEvent evt) {
      this.manager.refreshThrottling();
   }
}
