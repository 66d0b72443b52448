package com.xk72.proxy.io;

import java.io.IOException;

/**
 * This class extends CountingInputStream so that lines (perhaps HTTP headers) read and unread through an
 * HttpInputStream are counted as well. It is itself a LineReader.
 *
 */
public class HeaderReadTracker extends CountingInputStream implements LineReader {

	/**
	 * Must be an HttpInputStream, since every line and unread method casts to it.
	 */
	public HeaderReadTracker(HttpInputStream in) {
		super(in);
	}

	public String readLine() throws IOException {
		String s = ((HttpInputStream) in).readLineRaw();
		// Counts the raw line, line ending included, in characters.
		record(s == null ? -1 : s.length());
		return s == null ? null : HttpInputStream.stripLineEnding(s);
	}

	public String readLineRaw() throws IOException {
		String s = ((HttpInputStream) in).readLineRaw();
		record(s == null ? -1 : s.length());
		return s;
	}

	public void unread(int b) throws IOException {
		((HttpInputStream) in).unread(b);
		// Pushed-back bytes are removed from the count so reading them again does not count them
		// twice.
		this.count -= 1;
	}

	public void unread(byte[] b, int off, int len) throws IOException {
		((HttpInputStream) in).unread(b, off, len);
		this.count -= len;
	}

}
