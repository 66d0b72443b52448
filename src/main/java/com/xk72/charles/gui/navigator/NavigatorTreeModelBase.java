/*
 * Base class for navigation sources that holds their listeners and tells each one, in order, when
 * an item is added or removed.
 */
package com.xk72.charles.gui.navigator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the navigator listeners of a source and tells them of added and removed items.
 */
public abstract class NavigatorTreeModelBase<T> implements NavigationSource<T> {
   /**
    * A copy-on-write list lets a listener add or remove listeners while being notified, because
    * each loop walks a snapshot. Adding the same listener twice makes it notified twice.
    */
   private final List<NavigatorListener<T>> navigatorListeners = new CopyOnWriteArrayList<NavigatorListener<T>>();

   @Override
   public void addListener(NavigatorListener<T> listener) {
      navigatorListeners.add(listener);
   }

   @Override
   public void removeListener(NavigatorListener<T> listener) {
      // Removes a single occurrence of the listener.
      navigatorListeners.remove(listener);
   }

   protected void notifyAdded(T element) {
      for (NavigatorListener<T> listener : navigatorListeners) {
         listener.onAdded(element);
      }
   }

   protected void notifyRemoved(T element) {
      for (NavigatorListener<T> listener : navigatorListeners) {
         listener.onRemoved(element);
      }
   }
}
