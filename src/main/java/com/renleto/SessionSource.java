/*
 * Session listener that looks up the manager's session field on every call, so it follows each
 * setRecordingSession.
 */
package com.renleto;

import com.xk72.charles.model.AbstractSessionListener;
import com.xk72.charles.model.Session;

class SessionSource extends AbstractSessionListener {
   final ProxyManager manager;

   SessionSource(ProxyManager manager) {
      this.manager = manager;
   }

   @Override
   protected Session getSession() {
      return this.manager.session;
   }
}
