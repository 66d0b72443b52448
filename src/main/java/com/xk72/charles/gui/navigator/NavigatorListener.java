package com.xk72.charles.gui.navigator;

/**
 * Told when a navigation source gains or loses an item.
 */
public interface NavigatorListener<T> {
   /**
    * Called by NavigatorTreeModelBase.notifyAdded for each listener, in the order they were added.
    */
   void onAdded(T element);

   void onRemoved(T element);
}
