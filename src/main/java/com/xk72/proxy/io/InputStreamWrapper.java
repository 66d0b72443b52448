package com.xk72.proxy.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Base for classes that simply wrap a single input stream, so that the original input stream can be
 * retrieved.
 *
 */
public abstract class InputStreamWrapper extends FilterInputStream implements StreamWrapper {

	/**
	 * Subclasses must supply getWrappedStream, which CountingInputStream.findTracking follows to
	 * reach inner streams.
	 */
	public InputStreamWrapper(InputStream in) {
		super(in);
	}

}
