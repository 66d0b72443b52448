package com.xk72.proxy.io;

import com.xk72.proxy.Fields.ParseException;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is an InputStream that unpacks chunks.
 *
 */
public class ChunkedInputStream extends FilterInputStream {

	byte[] singleByte = new byte[1];
	/**
	 * -1 means the next read must first parse a chunk-size line; 0 after parsing marks the
	 * terminating chunk.
	 */
	private long chunkRemaining = -1; // how much left to read in current chunk
	private boolean finished = false; // are we all done?

	public ChunkedInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Read one byte from the chunked data.
	 */
	public synchronized int read() throws IOException {
		// Masking with 0xff keeps byte values 128 to 255 from coming back negative and being
		// mistaken for end of stream.
		return read(singleByte, 0, 1) == 1 ? (singleByte[0] & 0xff) : -1;
	}

	/**
	 * Read data from the chunked data.
	 */
	public synchronized int read(byte[] buf, int offset, int len) throws IOException {

		// Are we all done?
		if (finished)
			return -1;

		if (chunkRemaining == -1) {
			try {
				chunkRemaining = readChunkSize(in);
			} catch (ParseException e) {
				throw new IOException(e.toString());
			} catch (EOFException e) {
				// End of stream before a size line counts as a clean end of body, not an error.
				finished = true;
				return -1;
			}
		}

		// The amount we read
		int read;

		// A zero-size chunk ends the body; any trailer lines after it stay unread in the
		// underlying stream.
		if (chunkRemaining > 0) {

			// Figure out how much to actually read
			if (len > chunkRemaining)
				len = (int) chunkRemaining;

			read = in.read(buf, offset, len);
			if (read == -1)
				throw new EOFException("Premature EOF encountered");

			chunkRemaining -= read;

			// If chunk all read move past CR and LF
			if (chunkRemaining == 0) {
				// The two bytes after chunk data are taken to be CR and LF; their values are not
				// checked.
				in.read();
				in.read();
				chunkRemaining = -1;
			}

		} else {
			read = -1;
			finished = true;
		}

		return read;
	}

	/**
	 * Read the next chunk size from the given stream.
	 *
	 * @param in
	 *            the InputStream to read chunks from
	 * @return the size of the next chunk
	 * @throws ParseException
	 *             if the chunk size was not properly formatted
	 * @throws IOException
	 *             if there was an I/O error reading from the stream
	 */
	final static long readChunkSize(InputStream in) throws ParseException, IOException {

		// Sixteen hex digits cover any long value; copying stops once the buffer is full.
		byte[] buf = new byte[16];
		int i = 0;

		// Skip leading whitespace
		int c;
		while ((c = in.read()) > 0 && (c == ' ' || c == '\t'))
			/* continue */;
		if (c < 0)
			throw new EOFException("Premature EOF while reading chunk length");
		buf[i++] = (byte) c;

		// Copy up to whitespace, ; or EOL
		while ((c = in.read()) > 0 && c != '\r' && c != '\n' && c != ' ' && c != '\t' && c != ';' && i < buf.length) {
			buf[i++] = (byte) c;
		}

		// Advance through whitespace to ; or EOL
		while (c == ' ' || c == '\t') {
			if ((c = in.read()) <= 0)
				break;
		}

		// Do we have a chunk extension?
		if (c == ';') {
			// Scan and discard chunk extension
			while ((c = in.read()) > 0 && (c != '\r') && (c != '\n'))
				/* continue */;
		}
		if (c < 0)
			throw new EOFException("Premature EOF while reading chunk length");

		// End of line?
		if (c == '\n' || (c == '\r' && in.read() == '\n')) {
			try {
				// Anything after ';' was discarded, so "1a;name=x\r\n" parses as 0x1a, which is
				// 26.
				return Long.parseLong(new String(buf, 0, i, "8859_1").trim(), 16);
			} catch (NumberFormatException e) {
				throw new ParseException("Didn't find valid chunk length: " + new String(buf, 0, i, "8859_1"));
			}
		} else {
			throw new ParseException("Didn't find valid chunk length: " + new String(buf, 0, i, "8859_1"));
		}

	}

	/**
	 * Reads at most what is left of the current chunk, so the result can be less than n.
	 */
	public synchronized long skip(long n) throws IOException {
		int len = (int) Math.min(n, 2048);
		int read = read(new byte[len], 0, len);
		if (read > 0) {
			return read;
		} else {
			return 0;
		}
	}

	public synchronized int available() throws IOException {
		if (finished)
			return 0;

		if (chunkRemaining != -1)
			return (int) chunkRemaining + in.available();
		else
			return in.available();
	}
}
