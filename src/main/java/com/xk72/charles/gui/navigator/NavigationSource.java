/*
 * Lets navigators register listeners for element additions and removals.
 */
package com.xk72.charles.gui.navigator;

public interface NavigationSource<T> {

   void addListener(NavigatorListener<T> listener);

   void removeListener(NavigatorListener<T> listener);
}
