package com.xk72.proxy.io;

import java.io.OutputStream;

/**
 * An OutputStream that discards everything written to it.
 */
public class NullOutputStream extends OutputStream
{
	/**
	 * flush and close are inherited no-ops, so nothing here ever throws.
	 */
	public NullOutputStream()
	{
	}

	@Override
	public void write(int b)
	{
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
	}
}
