/*
 * A HostFilterProxy with no socket at all: it reports port -1, running but not bound, does nothing
 * on shutdown and throws IOException from listen, so it fits where a proxy object is required but
 * nothing may listen.
 */
package com.xk72.proxy.server;

import com.xk72.proxy.routing.HostFilterProxy;

import java.io.IOException;

public class DummyProxyServer extends HostFilterProxy {

	public DummyProxyServer() {
	}

	@Override
	public int getPort() {
		return -1;
	}

	@Override
	public boolean isRunning() {
		return true;
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void listen(int port) throws IOException {
		throw new IOException("This is a dummy proxy server");
	}

	@Override
	public boolean isBound() {
		return false;
	}
}
