package com.xk72.amf;

/**
 * An AMF value that stands for another value, which is shown in its place.
 */
public interface AMFValueWrapper extends AMFValue {
	/**
	 * The wrapped value, or null when it is a plain Java value.
	 */
	public AMFValue getValue();
}
