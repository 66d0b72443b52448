/*
 * Pairs an event with its connection and whether it was intercepted when registered, so
 * SslInterceptionManager can reset it if that decision changes.
 */
package com.xk72.proxy.ssl.rules;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;

class PendingConnection {

	public final ProxyEvent event;
	public final Connection connection;
	public final boolean intercepted;

	public PendingConnection(ProxyEvent event, Connection connection, boolean intercepted) {
		this.event = event;
		this.connection = connection;
		this.intercepted = intercepted;
	}
}
