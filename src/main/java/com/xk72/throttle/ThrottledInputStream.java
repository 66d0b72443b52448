/*
 * Wraps an input stream so reads pass through a Throttle. After each read, pace receives the byte
 * count and the start time, and acquire bounds how many bytes a bulk read may take. A bulk read
 * first fetches one byte, which blocks until data arrives. It then reads more only if the source
 * reports bytes available.
 */
package com.xk72.throttle;

import com.xk72.proxy.io.StreamWrapper;

import java.io.IOException;
import java.io.InputStream;

public class ThrottledInputStream extends InputStream implements StreamWrapper {

	private final InputStream source;
	private final Throttle throttle;
	public ThrottledInputStream(InputStream source, Throttle throttle) {
		this.source = source;
		this.throttle = throttle;
	}
	
	@Override
	public InputStream getWrappedStream() {
		return source;
	}
	
	@Override
	public int read() throws IOException {
		long startTimeMillis = System.currentTimeMillis();
		int c = source.read();
		if (c == -1)
			return c;
		else {
			// Single-byte reads pace first and acquire afterwards, and the byte is returned
			// whatever amount acquire grants.
			throttle.pace(1, startTimeMillis);
			throttle.acquire(1);
			return c;
		}
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len < 0) {
			throw new IndexOutOfBoundsException();
		}
		else if (len == 0) {
			return len;
		}
		if (len == 1) {
			int c = read();
			if (c < 0)
				return c;
			else {
				b[off] = (byte) c;
				return 1;
			}
		}

		long timeMillis = System.currentTimeMillis();
		int b1 = source.read();
		if (b1 < 0) {
			return b1;
		}
		throttle.pace(1, timeMillis);
		b[off] = (byte) b1;

		int available = throttle.acquire(len);
		
		// When acquire grants the full len, one is subtracted because b[off] already holds the
		// first byte; len 8 granted 8 allows a further read of 7, for 8 in total.
		if (available == len)
			available--; // one byte is already in the buffer
		if (source.available() == 0)
			return 1; // let the caller know that we have data available
		timeMillis = System.currentTimeMillis();
		int l = available == 0 ? 0 : source.read(b, off+1, available);
		if (l < 0)
			return 1; // let the caller know that we have data available
		throttle.pace(l, timeMillis);
		return l+1;
	}

	@Override
	public boolean markSupported() {
		return source.markSupported();
	}

	@Override
	public void mark(int readlimit) {
		source.mark(readlimit);
	}

	@Override
	public int available() throws IOException {
		return source.available();
	}
	
	@Override
	public void close() throws IOException {
		source.close();
	}

	@Override
	public void reset() throws IOException {
		source.reset();
	}

	@Override
	public long skip(long n) throws IOException {
		return source.skip(n);
	}
}
