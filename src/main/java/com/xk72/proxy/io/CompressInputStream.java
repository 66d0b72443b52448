package com.xk72.proxy.io;

import org.apache.commons.compress.compressors.z.ZCompressorInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the "compress" content encoding (LZW, as written by the Unix compress program).
 */
public class CompressInputStream extends ZCompressorInputStream
{
	/**
	 * The constructor reads the stream header, hence the IOException on input that is not compress
	 * data.
	 */
	public CompressInputStream(InputStream in) throws IOException
	{
		super(in);
	}
}
