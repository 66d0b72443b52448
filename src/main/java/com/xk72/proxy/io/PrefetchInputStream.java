package com.xk72.proxy.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class fakes some pre-fetched data in an input stream (akin to the behaviour of a
 * PushbackInputStream).
 *
 */
public class PrefetchInputStream extends FilterInputStream {

	private final byte[] prefetched;
	private int prefetchPos = 0;

	/**
	 * Constructor.
	 *
	 * @param prefetched
	 *            the prefetched data
	 * @param in
	 *            the underlying InputStream that the data should be fetched from.
	 */
	public PrefetchInputStream(byte[] prefetched, InputStream in) {
		super(in);
		// The array is kept as given, not copied; changing it later changes what is read.
		this.prefetched = prefetched;
	}

	public int available() throws IOException {
		// Adds the prefetched bytes not yet read.
		return super.available() + prefetched.length - prefetchPos;
	}

	public long skip(long n) throws IOException {
		// Negative n skips no prefetched bytes. With 3 left and n of 10, it skips 3 and asks the
		// underlying stream for 7.
		long prefetchSkip = Math.min(Math.max(n, 0), prefetched.length - prefetchPos);
		prefetchPos += (int) prefetchSkip;
		return prefetchSkip + super.skip(n - prefetchSkip);
	}

	public int read() throws IOException {
		if (prefetchPos < prefetched.length) {
			return prefetched[prefetchPos++] & 0xff;
		} else {
			return super.read();
		}
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int remaining = prefetched.length - prefetchPos;
		if (remaining > 0) {
			// A call never mixes prefetched and underlying bytes, so it may return fewer than len.
			if (len < remaining)
				remaining = len;
			System.arraycopy(prefetched, prefetchPos, b, off, remaining);
			prefetchPos += remaining;
			return remaining;
		} else {
			return super.read(b, off, len);
		}
	}

}
