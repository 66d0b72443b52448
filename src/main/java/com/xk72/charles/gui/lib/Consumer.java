/*
 * Generic callback that receives one value of type T and returns nothing.
 */
package com.xk72.charles.gui.lib;

public interface Consumer<T>{
	public void accept(T input);
}
