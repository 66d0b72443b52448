package com.xk72.proxy.http;

import com.xk72.proxy.ProxyException;

/**
 * The first line or the header fields of an HTTP message are malformed.
 */
public class HttpFieldsException extends ProxyException
{
	/**
	 * Checked, and handled wherever any ProxyException is caught.
	 */
	public HttpFieldsException(String message)
	{
		super(message);
	}
}
