/*
 * Holds a node that could not be selected yet and retries selecting it on each addition the source
 * reports, forgetting it once selectItem succeeds; removals are ignored.
 */
package com.xk72.charles.gui.navigator;

public final class SelectionTracker<T> implements NavigatorListener<T> {
   private final Navigator<T> navigator;
   private volatile T selected = null;

   public SelectionTracker(Navigator<T> navigator) {
      this.navigator = navigator;
   }

   public void setSelection(T value) {
      this.selected = value;
   }

   @Override
   public void onAdded(T element) {
      if (selected != null) {
         if (navigator.selectItem(selected)) {
            selected = null;
         }
      }
   }

   @Override
   public void onRemoved(T element) {
   }
}
