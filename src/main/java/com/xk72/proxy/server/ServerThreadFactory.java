/*
 * Makes the pool threads that run connection tasks: each is named "SocketHandler", has normal
 * priority and is a daemon, so open connections do not keep the JVM alive.
 */
package com.xk72.proxy.server;

import java.util.concurrent.ThreadFactory;

class ServerThreadFactory implements ThreadFactory {
	final SocketProxyServer server;

	ServerThreadFactory(SocketProxyServer server) {
		this.server = server;
	}

	@Override
	public Thread newThread(Runnable r) {
		final Thread t = new Thread(r, "SocketHandler");
		t.setPriority(Thread.NORM_PRIORITY);
		t.setDaemon(true);
		return t;
	}
}
