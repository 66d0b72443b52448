package com.xk72.proxy;

/**
 * Thrown by a listener to drop the client connection without a response.
 */
public class ProxyAbortException extends ProxyException
{
	/**
	 * Unlike ProxyDenyException, no page is sent and the connection is simply dropped.
	 */
	public ProxyAbortException(String message)
	{
		super(message);
	}
}
