package com.xk72.proxy;

/**
 * A failure while handling a proxied transaction.
 */
public class ProxyException extends Exception
{
	public ProxyException(String message)
	{
		super(message);
	}

	/**
	 * With only a cause, the message is the cause's toString.
	 */
	public ProxyException(Throwable cause)
	{
		super(cause);
	}

	public ProxyException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
