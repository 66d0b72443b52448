/*
 * Keeps the Start/Stop Recording menu item's text and enabled state in step with the recording
 * session. It listens for "recordingSession" changes and, while a session records, also for "name"
 * changes on that session's SessionFrame, so the label shows the current session name. Each switch
 * unsubscribes from the previous session's frame before subscribing to the next.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ContentFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

class RecordingMenuItemListener implements PropertyChangeListener {
   final JMenuItem menuItem;
   final CharlesFrame frame;
   final ProxyMenu proxyMenu;

   RecordingMenuItemListener(ProxyMenu proxyMenu, JMenuItem menuItem, CharlesFrame frame){
      super();
      this.proxyMenu = proxyMenu;
      this.menuItem = menuItem;
      this.frame = frame;
   }

   public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getPropertyName().equals("recordingSession")) {
         if (evt.getNewValue() != null) {
            Session oldSession = (Session) evt.getOldValue();

            // Dropping the old frame's subscription first stops a renamed former session from
            // overwriting the label.
            if (oldSession != null) {
               SessionFrame sessionFrame = CharlesFrame.getInstance().findSessionFrame(oldSession);

               if (sessionFrame != null)
                  sessionFrame.removePropertyChangeListener("name", this);
            }

            menuItem.setEnabled(true);

            Session newSession = (Session) evt.getNewValue();
            SessionFrame sf = CharlesFrame.getInstance().findSessionFrame(newSession);

            if (sf != null) {
               menuItem.setText("Stop Recording (" + sf.getName() + ")");
               // Registers for renames of this frame; renaming it to Session 2 then sets the text
               // to Stop Recording (Session 2).
               sf.addPropertyChangeListener("name", this);
            }
         } else {
            // stop following the name of the session that is no longer recording
            Session oldSession = (Session) evt.getOldValue();

            if (oldSession != null) {
               SessionFrame sessionFrame = CharlesFrame.getInstance().findSessionFrame(oldSession);

               if (sessionFrame != null)
                  sessionFrame.removePropertyChangeListener("name", this);
            }

            ContentFrame sf = frame.getSelectedFrame();

            // With nothing recording, the item is enabled only while a session frame is the
            // selected content frame.
            if (sf == null || !(sf instanceof SessionFrame))
               menuItem.setEnabled(false);
            else
               menuItem.setEnabled(true);

            menuItem.setText("Start Recording");
         }
      } else if (evt.getPropertyName().equals("name"))
         menuItem.setText("Stop Recording (" + evt.getNewValue() + ")");
   }
}
