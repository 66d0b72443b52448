package com.xk72.proxy.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Carries one message body to a connection's stream. Closing it ends the body only: the data is
 * flushed and the connection's stream stays open for the next message.
 */
public class BodyOutputStream extends FilterOutputStream {

	public BodyOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// The range is passed straight on. FilterOutputStream would otherwise write it one byte at
		// a time.
		out.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		// The wrapped stream is never closed here, so closing twice only flushes twice.
		flush();
	}
}
