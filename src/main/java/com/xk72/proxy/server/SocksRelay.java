/*
 * SOCKS client whose socket to the SOCKS server is opened through the dispatcher's
 * createConnection, so the dispatcher's connection choice, such as throttling in ThrottledProxy,
 * also applies to that hop.
 */
package com.xk72.proxy.server;

import com.xk72.proxy.DirectSocket;
import com.xk72.proxy.socks.SocksProxyClient;

import java.io.IOException;
import java.net.InetAddress;

class SocksRelay extends SocksProxyClient {
	final AbstractProxyDispatcher parent;

	SocksRelay(AbstractProxyDispatcher parent, InetAddress host, int port) {
		super(host, port);
		this.parent = parent;
	}

	@Override
	protected DirectSocket openSocket(String proto, InetAddress remoteAddress,
			String host, int port) throws IOException {
		return parent.createConnection(proto, remoteAddress, host, port);
	}
}
