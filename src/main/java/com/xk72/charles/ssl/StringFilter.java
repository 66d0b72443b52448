package com.xk72.charles.ssl;

/**
 * Accepts or rejects a string, such as a key store alias.
 */
public interface StringFilter {

	boolean accept(String s);
}
