package com.xk72.proxy.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class wraps an InputStream and keeps track of how many bytes have been read through it.
 *
 */
public class CountingInputStream extends FilterInputStream {

	/**
	 * Searches an InputStream for a CountingInputStream. This method will follow all the way down until it finds the
	 * first one.
	 * 
	 * @param in
	 *            the stream to start searching at
	 * @return the first CountingInputStream, or <code>null</code> if none found
	 */
	public static CountingInputStream findTracking(InputStream in) {
		// Recursion ends at the first stream that is neither counting nor a wrapper.
		if (in instanceof CountingInputStream)
			return (CountingInputStream) in;

		if (in instanceof StreamWrapper)
			return findTracking(((StreamWrapper) in).getWrappedStream());

		return null;
	}

	// The number of bytes read
	protected long count;

	// The time of the first and last read
	private long firstReadTime = -1;
	private long lastReadTime = -1;

	public CountingInputStream(InputStream in) {
		super(in);
	}

	/*
	 * Record the fact we have read some bytes, and updates timestamps
	 */
	protected void record(int i) {
		// End of stream (-1) adds nothing to count but still stamps lastReadTime.
		if (i > 0)
			this.count += i;

		this.lastReadTime = System.currentTimeMillis();

		if (firstReadTime < 0)
			firstReadTime = lastReadTime;
	}

	public long skip(long n) throws IOException {
		long skippedBytes = in.skip(n);
		// Skipped bytes are counted, but the read times are not touched.
		count += skippedBytes;
		return skippedBytes;
	}

	public int read() throws IOException {
		int i = in.read();
		// Any byte read maps to 1 so record adds one byte; end of stream passes -1.
		record(i < 0 ? -1 : 1);
		return i;
	}

	public int read(byte[] b) throws IOException {
		int i = in.read(b);
		record(i);
		return i;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int i = in.read(b, off, len);
		record(i);
		return i;
	}

	/**
	 * Returns the number of bytes read through this stream.
	 */
	public long getByteCount() {
		return count;
	}

	/**
	 * Resets the byte read-count to zero.
	 */
	public void resetCount() {
		// Only the count is cleared; both read times stay as they were.
		this.count = 0;
	}

	/**
	 * Returns the time of the first read through this stream. This is measured in milliseconds since the Unix epoch.
	 * 
	 * @return the time of the first read, or -1 if no reads have happened (or since last reset)
	 */
	public long getFirstReadTime() {
		return this.firstReadTime;
	}

	/**
	 * Returns the time of the last read through this stream. This is measured in milliseconds since the Unix epoch.
	 * 
	 * @return the time of the last read, or -1 if no reads have happened
	 */
	public long now() {
		return this.lastReadTime;
	}

	/**
	 * Resets the first read time.
	 */
	public void resetFirstReadTime() {
		// lastReadTime is kept; the next read sets firstReadTime to that read's time.
		this.firstReadTime = -1;
	}

	/**
	 * Resets the byte count and the first read time.
	 */
	public void begin() {
		resetCount();
		resetFirstReadTime();
	}
}
