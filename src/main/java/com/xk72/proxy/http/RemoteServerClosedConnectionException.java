package com.xk72.proxy.http;

import java.io.IOException;

/**
 * The remote server closed its connection before the exchange was complete.
 */
public class RemoteServerClosedConnectionException extends IOException
{
	/**
	 * An IOException rather than a ProxyException, so it is handled as an I/O failure.
	 */
	public RemoteServerClosedConnectionException(String message)
	{
		super(message);
	}
}
