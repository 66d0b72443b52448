/*
 * Makes array reads of a GZIP stream report end of data by returning -1 when the compressed input
 * ends early with an EOFException, instead of throwing. Other IOExceptions still propagate, and
 * the constructors can still throw while reading the header.
 */
package com.xk72.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class TolerantGZIPInputStream extends GZIPInputStream
{
	public TolerantGZIPInputStream(InputStream in, int size) throws IOException
	{
		super(in, size);
	}

	public TolerantGZIPInputStream(InputStream in) throws IOException
	{
		super(in);
	}

	@Override
	public int read(byte[] data, int offset, int count) throws IOException
	{
		try {
			return super.read(data, offset, count);
		}
		catch (EOFException e) {
			return -1;
		}
	}
}
