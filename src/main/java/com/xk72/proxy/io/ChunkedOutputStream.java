package com.xk72.proxy.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is an OutputStream that automatically chunks the data that is written to it.
 *
 */
public class ChunkedOutputStream extends FilterOutputStream {

	private final static byte[] crlf = "\r\n".getBytes();
	private final static byte[] lastChunk = "0\r\n\r\n".getBytes();

	private boolean finished = false;

	public ChunkedOutputStream(OutputStream out) {
		super(out);
	}

	public void write(int b) throws IOException {
		// Each single byte goes out as a whole one-byte chunk.
		write(new byte[] { (byte) b });
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * Every call becomes one chunk: hex length, CRLF, data, CRLF. For example, 300 bytes become
	 * "12c\r\n", the data, then "\r\n". With len 0 nothing is written, since an empty chunk is the last chunk.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return;
		}
		// Write this chunk
		String chunkSize = Long.toHexString((long) len);
		out.write(chunkSize.getBytes());
		out.write(crlf);
		out.write(b, off, len);
		out.write(crlf);
	}

	public void writeString(String s) throws IOException {
		write(s.getBytes());
	}

	public void flush() throws IOException {
		super.flush();
	}

	/**
	 * Writes the terminating chunk of the chunked encoding, once.
	 */
	public void finish() throws IOException {
		// The flag keeps close after an explicit finish from writing a second terminator.
		if (!finished) {
			// Write last (empty) chunk and end of chunk sequence
			out.write(lastChunk);

			finished = true;
		}
	}

	public void close() throws IOException {
		finish();
		super.close();
	}

	/**
	 * Returns the OutputStream that is wrapped by this object.
	 */
	public OutputStream getOut() {
		// Bytes written straight to this stream skip the chunk framing.
		return out;
	}

}
