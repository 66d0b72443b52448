package com.xk72.proxy.ssl;

import java.io.Serializable;

/**
 * One TLS hello extension: its type code and its raw data.
 */
public class SSLExtension implements Serializable
{
	/**
	 * A fixed value, so saved instances still read back after compatible changes.
	 */
	private static final long serialVersionUID = 1L;

	private final int type;
	private final byte[] data;

	public SSLExtension(int type, byte[] data)
	{
		this.type = type;
		// Stored as given, so the caller and this object share the array.
		this.data = data;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getData()
	{
		return data;
	}
}
