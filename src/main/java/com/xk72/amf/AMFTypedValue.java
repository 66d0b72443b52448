package com.xk72.amf;

/**
 * An AMF value that names its own type for display.
 */
public interface AMFTypedValue extends AMFValue {
	/**
	 * A label such as "Undefined" or "Vector.<int>", shown to the user.
	 */
	public String getType();
}
