package com.xk72.proxy;

/**
 * Thrown by a listener to answer the request with the deny error page.
 */
public class ProxyDenyException extends ProxyException
{
	/**
	 * Unlike ProxyAbortException, the client gets the deny page instead of a dropped connection.
	 */
	public ProxyDenyException(String message)
	{
		super(message);
	}
}
