package com.xk72.proxy.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Extends a FilterOutputStream to keep track of the number of bytes written through it.
 * 
 */
public class BufferingOutputStream extends FilterOutputStream {

	protected long count;
	/**
	 * 0 means no write has happened yet; the first write sets it.
	 */
	protected long firstWriteTime;

	public BufferingOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Overridden along with write(byte[]) so each byte is counted once and passed in one call, not
	 * through write(int).
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		this.count += len;

		if (this.firstWriteTime == 0)
			firstWriteTime = System.currentTimeMillis();
	}

	public void write(byte[] b) throws IOException {
		out.write(b);
		this.count += b.length;

		if (this.firstWriteTime == 0)
			firstWriteTime = System.currentTimeMillis();
	}

	public void write(int b) throws IOException {
		out.write(b);
		this.count++;

		if (this.firstWriteTime == 0)
			firstWriteTime = System.currentTimeMillis();
	}

	/**
	 * Returns the number of bytes written through this stream.
	 */
	public long getByteCount() {
		return count;
	}

	/**
	 * Resets the byte counter to 0.
	 */
	public void resetCount() {
		this.count = 0;
	}

	/**
	 * Returns the time at which the first write took place.
	 */
	public long getFirstWriteTime() {
		return firstWriteTime;
	}

	/**
	 * Forces the first write time to be cleared.
	 */
	public void clearFirstWriteTime() {
		this.firstWriteTime = 0;
	}

	/**
	 * Resets all counters.
	 */
	public void reset() {
		resetCount();
		// Clears both the count and the first write time.
		clearFirstWriteTime();
	}

}
