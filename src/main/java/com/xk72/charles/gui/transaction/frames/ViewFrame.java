/*
 * Base for views that show one value at a time, tracking the current and previous value and
 * loading content through the subclass's loadContent. show moves the current value to previous and
 * clears it, then loads the new value. When unlicensed and the delay since the last delayed show
 * has passed, it instead parks the value in static fields shared by all frames and opens the
 * splash window. The splash's DelayedShowTask then calls show again. Subclasses also supply the
 * component, the accepts test and the view menu entries installed by switchActions.
 */
package com.xk72.charles.gui.transaction.frames;

import com.renleto.CharlesContext;
import com.renleto.LicenseState;
import com.xk72.charles.gui.SplashWindow;
import com.xk72.charles.gui.lib.ActionContainer;
import com.xk72.charles.gui.lib.ActionSwitchable;
import com.xk72.charles.gui.lib.ActiveWindowFinder;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.list.NodeSelector;

import java.awt.Component;

public abstract class ViewFrame implements ActionSwitchable {
   private static final long splashDelay = 240320L;
   /**
    * Shared by all frames: only one value waits behind the splash, and a later call replaces both
    * the value and the frame.
    */
   static Object pendingValue;
   static ViewFrame pendingFrame;
   /**
    * Set at class load and updated only by DelayedShowTask, so the first splash can appear once
    * the delay has passed since the class was loaded.
    */
   static long lastShowTime = System.currentTimeMillis();

   protected NodeSelector session;

   private Object current;
   private Object previous;

   public ViewFrame(NodeSelector session) {
      this.session = session;
   }

   public abstract Component getComponent();

   public abstract boolean accepts(Object o);

   /**
    * Re-shows the same value, so previous becomes that value itself and ModelTrackingFrame
    * re-registers its listeners.
    */
   public void refresh() {
      if (current != null)
         show(current);
   }

   public final void show(Object newValue) {
      if (current != null)  {
         previous = current;
         // Cleared through setCurrent so subclasses can detach from the old value. If the splash
         // path returns below, current stays null until the delayed show runs.
         setCurrent(null);
      }

      // unlicensed: once the delay has passed, show the splash before the view
      if (!LicenseState.isLicensed() && (System.currentTimeMillis() - lastShowTime > splashDelay)) {
         // A null pendingValue means no splash is open yet.
         if (pendingValue == null) {
            pendingValue = newValue;
            pendingFrame = this;
            SplashWindow.showSplash(ActiveWindowFinder.getActiveWindow2(), new DelayedShowTask(this));
         } else {
            // splash already showing, so just replace the pending view/value
            pendingValue = newValue;
            pendingFrame = this;
         }
         return;
      }

      // setCurrent runs before loadContent so getCurrent already returns the new value while
      // content loads.
      setCurrent(newValue);
      loadContent(newValue);
   }

   protected void setCurrent(Object value) {
      current = value;
   }

   public Object getCurrent() {
      return current;
   }

   protected Object getPrevious() {
      return previous;
   }

   protected abstract void loadContent(Object newValue);

   /**
    * Goes through setCurrent so subclasses can detach from the current value.
    */
   public void reset() {
      if (current != null)
         setCurrent(null);
      previous = null;
   }

   public boolean canClose() {
      return true;
   }

   protected void reportError(String message) {
      CharlesContext.getInstance().error(message);
   }

   @Override
   public void switchActions(ActionContainer actionContainer) {
      // The container's view menu must be a ViewMenu; subclasses add their items to it.
      addMenuItems((ViewMenu) actionContainer.getMenu("view"));
   }

   protected abstract void addMenuItems(ViewMenu menu);
}
