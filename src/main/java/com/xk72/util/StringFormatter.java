/*
 * Declares one string-to-string formatting operation for implementations to supply.
 */
package com.xk72.util;

public interface StringFormatter {
	public String format(String jscript);
}
