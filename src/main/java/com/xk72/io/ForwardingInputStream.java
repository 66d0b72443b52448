package com.xk72.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link ForwardingInputStream} sits on top of an inner stream and passes all requests to
 * read data to it.
 */
public class ForwardingInputStream extends BaseFilterInputStream
{
	/**
	 * Passes every read and close straight to the inner stream, so any buffer the parent creates
	 * is never filled or read by these methods.
	 */
	public ForwardingInputStream(InputStream inputStream)
	{
		super(inputStream);
	}

	public ForwardingInputStream(InputStream inputStream, boolean createBuffer)
	{
		super(inputStream, createBuffer);
	}

	/**
	 * Returns the inner stream's result unchanged, including -1 at end of stream.
	 */
	@Override
	public int read() throws IOException
	{
		return in.read();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		return in.read(buffer, offset, length);
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}
}
