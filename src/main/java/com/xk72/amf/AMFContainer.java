package com.xk72.amf;

/**
 * An AMF value that holds other values.
 */
public interface AMFContainer extends AMFValue {
	/**
	 * AMFMixedArray meets this with its map's member count.
	 */
	public int size();
}
