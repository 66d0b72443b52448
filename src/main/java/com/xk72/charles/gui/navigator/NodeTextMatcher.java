/*
 * Tests a node's shown text str against a query s of type T.
 */
package com.xk72.charles.gui.navigator;

public interface NodeTextMatcher<T> {
   boolean accept(T s, String str);
}
