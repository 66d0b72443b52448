package com.xk72.proxy;

import java.net.InetAddress;

/**
 * Settings a proxy server consults while accepting connections.
 */
public interface ProxySettings
{
	/**
	 * Whether a client at the given address may use the proxy.
	 */
	boolean isAllowed(InetAddress address);
}
