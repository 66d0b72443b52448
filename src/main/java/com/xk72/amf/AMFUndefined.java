/*
 * Names its type "Undefined" for display and prints as the literal undefined.
 */
package com.xk72.amf;

/**
 * The AMF undefined value.
 */
public class AMFUndefined extends AMFSimpleValue implements AMFBlankValue {
	public String getType() {
		return "Undefined";
	}

	@Override
	public String toString() {
		return "undefined";
	}
}
