/*
 * Base for connection handlers that keep, in a public field, the SocketProxyServer they serve.
 */
package com.xk72.proxy.server;

import com.xk72.proxy.ConnectionHandler;

public abstract class HandlerHolder implements ConnectionHandler {
	public SocketProxyServer handler;

	public HandlerHolder(SocketProxyServer handler) {
		this.handler = handler;
	}
}
