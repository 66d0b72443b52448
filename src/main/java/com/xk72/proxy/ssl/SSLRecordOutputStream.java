/*
 * Output filter that writes to the wrapped stream first and then gives the same bytes to an
 * SSLRecordParser. The parser never sees bytes whose write threw.
 */
package com.xk72.proxy.ssl;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SSLRecordOutputStream extends FilterOutputStream {

	private final SSLRecordParser parser;

	public SSLRecordOutputStream(OutputStream out, SSLRecordParser parser) {
		super(out);
		this.parser = parser;
	}
	@Override
	public void write(int b) throws IOException {
		out.write(b);
		parser.update(b);
	}

	@Override
	public void write(byte[] buff) throws IOException {
		// Goes through the three-argument write so the bytes are parsed once.
		write(buff, 0, buff.length);
	}

	@Override
	public void write(byte[] buff, int offset, int length) throws IOException {
		// Writes the whole range in one call, replacing FilterOutputStream's default of writing
		// byte by byte.
		out.write(buff, offset, length);
		parser.update(buff, offset, length);
	}

}
