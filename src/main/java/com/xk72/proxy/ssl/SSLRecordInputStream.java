/*
 * Input filter that passes every byte actually read to an SSLRecordParser and returns the data
 * unchanged.
 */
package com.xk72.proxy.ssl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SSLRecordInputStream extends FilterInputStream {

	private final SSLRecordParser parser;
	
	public SSLRecordInputStream(InputStream in, SSLRecordParser parser) {
		super(in);
		this.parser = parser;
	}

	@Override
	public int read() throws IOException {
		int val = super.read();
		// The -1 returned at end of stream is not given to the parser.
		if (val >= 0) {
			parser.update(val);
		}

		return val;
	}

	@Override
	public int read(byte[] buff) throws IOException {
		// Goes through the three-argument read so the parser sees these bytes exactly once.
		return read(buff, 0, buff.length);
	}

	@Override
	public int read(byte[] buff, int offset, int length) throws IOException {
		int res = super.read(buff, offset, length);
		// A result of 0 or -1 skips the parser.
		if (res > 0) {
			parser.update(buff, offset, res);
		}

		return res;
	}

}
