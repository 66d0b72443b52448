/*
 * Wraps an output stream so writes go through a Throttle. A buffer is written in pieces: acquire
 * sets each piece's size, the piece is written, and pace gets the count and the start time.
 */
package com.xk72.throttle;

import java.io.IOException;
import java.io.OutputStream;

public class ThrottledOutputStream extends OutputStream {

	private final OutputStream out;
	private final Throttle throttle;
	
	public ThrottledOutputStream(OutputStream out, Throttle throttle) {
		this.out = out;
		this.throttle = throttle;
	}
	
	@Override
	public void write(int b) throws IOException {
		throttle.acquire(1);
		long startTimeMillis = System.currentTimeMillis();
		out.write(b);
		throttle.pace(1, startTimeMillis);
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		int available = throttle.acquire(len);
		long startTimeMillis = System.currentTimeMillis();
		out.write(b, off, available);
		throttle.pace(available, startTimeMillis);
		// i counts the bytes still unwritten; len 100 with grants of 40, 40 and 20 writes three
		// pieces at offsets 0, 40 and 80.
		for (int i = len - available; i > 0; i -= available) {
			off += available;
			available = throttle.acquire(i);
			startTimeMillis = System.currentTimeMillis();
			out.write(b, off, available);
			throttle.pace(available, startTimeMillis);
		}
	}
	
	@Override
	public void close() throws IOException {
		out.close();
	}
	
	@Override
	public void flush() throws IOException {
		out.flush();
	}
}
