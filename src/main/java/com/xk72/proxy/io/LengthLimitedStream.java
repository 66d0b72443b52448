package com.xk72.proxy.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is an input stream filter that limits the number of bytes read from the underlying stream to the value
 * passed to the constructor. Writing is not supported.
 */
public class LengthLimitedStream extends FilterInputStream {

	/**
	 * Bytes past the limit are never read and stay in the underlying stream.
	 */
	private final long limit;
	private long position;

	/**
	 * Constructor.
	 * 
	 * @param in
	 *            the underlying stream
	 * @param limit
	 *            the max number of bytes to read
	 */
	public LengthLimitedStream(InputStream in, long limit) {
		super(in);
		this.limit = limit;
		this.position = 0;
	}

	@Override
	public int read() throws IOException {

		if (position < limit) {
			int ret = in.read();
			// position counts only bytes actually returned.
			if (ret != -1) { // Don't increase if we didn't read
				position++;
				return ret;
			} else {
				return -1;
			}

		} else {
			return -1;
		}
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// With limit 100, position 90 and len 20, len becomes 10. Once the limit is reached, this
		// returns -1 without touching the underlying stream.
		if (position + len >= limit) {
			len = (int) (limit - position);
			if (len <= 0)
				return -1;
		}
		int ret = in.read(b, off, len);
		if (ret > 0)
			position += ret;
		return ret;
	}

	@Override
	public long skip(long n) throws IOException {
		// Clamped to what remains; the underlying stream may still skip fewer.
		if (position + n >= limit) {
			n = limit - position;
		}
		long ret = in.skip(n);
		position += ret;
		return ret;
	}

	@Override
	public int available() throws IOException {
		int available = in.available();
		// Capped so callers are not told about bytes past the limit.
		if (position + available >= limit)
			available = (int) (limit - position);
		return available;
	}

	/**
	 * Returns the position of the stream (in terms of number of bytes read).
	 */
	public long getPosition() {
		return position;
	}

}
