package com.xk72.proxy.io;

import java.io.InputStream;

/**
 * Stream wrappers can be "unwrapped", due to nesting of wrappers for a variety of reasons.
 * 
 */
public interface StreamWrapper {

	/**
	 * Get the wrapped InputStream, i.e. the one that this one wraps.
	 */
	public InputStream getWrappedStream();

}
