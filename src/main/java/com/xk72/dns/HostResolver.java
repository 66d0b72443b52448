package com.xk72.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves host names to addresses for the proxy's outgoing connections.
 */
public interface HostResolver
{
	/**
	 * The address to connect to for the host.
	 */
	InetAddress resolve(String host) throws UnknownHostException;

	/**
	 * Every address of the host, the preferred one first.
	 */
	InetAddress[] resolveAll(String host) throws UnknownHostException;
}
