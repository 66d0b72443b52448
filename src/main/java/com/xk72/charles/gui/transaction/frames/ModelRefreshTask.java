/*
 * Performs one coalesced refresh on the Swing event thread and queues itself again if model events
 * arrived while it was running.
 */
package com.xk72.charles.gui.transaction.frames;

import javax.swing.SwingUtilities;

class ModelRefreshTask implements Runnable {
   final ModelTrackingFrame frame;

   ModelRefreshTask(ModelTrackingFrame frame) {
      this.frame = frame;
   }

   @Override
   public void run() {
      synchronized (this.frame) {
         // refreshPending is cleared before refreshing so that events up to this point count as
         // handled by this run.
         this.frame.refreshing = true;
         this.frame.refreshPending = false;
      }
      // Called outside the lock so event threads calling scheduleRefresh are not held up for the
      // whole refresh.
      this.frame.refresh();
      synchronized (this.frame) {
         this.frame.refreshing = false;
         this.frame.refreshScheduled = false;
         if (this.frame.refreshPending) {
            this.frame.refreshScheduled = true;
            SwingUtilities.invokeLater(this);
         }
      }
   }
}
