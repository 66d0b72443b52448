/*
 * Runs once the splash window is done. It clears the shared pending fields and shows the last
 * pending value on the last pending frame, which may differ from frame.
 */
package com.xk72.charles.gui.transaction.frames;

class DelayedShowTask implements Runnable {
   final ViewFrame frame;

   DelayedShowTask(ViewFrame frame) {
      this.frame = frame;
   }

   @Override
   public void run() {
      // Stamped first so the show call below falls inside the delay and loads the value instead of
      // reopening the splash.
      ViewFrame.lastShowTime = System.currentTimeMillis();
      Object v = ViewFrame.pendingValue;
      ViewFrame f = ViewFrame.pendingFrame;
      ViewFrame.pendingValue = null;
      ViewFrame.pendingFrame = null;
      f.show(v);
   }
}
