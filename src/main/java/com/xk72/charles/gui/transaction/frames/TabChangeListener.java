/*
 * Refreshes the frame on every tab selection change so the newly selected tab is loaded with the
 * current value through loadContent.
 */
package com.xk72.charles.gui.transaction.frames;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TabChangeListener implements ChangeListener {
   final AbstractTabbedModelViewFrame frame;

   TabChangeListener(AbstractTabbedModelViewFrame frame) {
      this.frame = frame;
   }

   @Override
   public void stateChanged(ChangeEvent e) {
      this.frame.refresh();
   }
}
