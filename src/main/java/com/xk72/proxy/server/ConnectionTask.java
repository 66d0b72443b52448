/*
 * Runs one accepted socket on a pool thread: counts it in the server's activeConnections, hands it
 * to the handler as a SocketConnection only if the server allows the peer address, logs any
 * Throwable, and always decrements the count and closes the socket.
 */
package com.xk72.proxy.server;

import com.xk72.proxy.ConnectionHandler;
import com.xk72.proxy.ProxyException;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;

class ConnectionTask implements Runnable {
	final Socket s;
	final ConnectionHandler handler;
	final SocketProxyServer server;

	ConnectionTask(SocketProxyServer server, Socket s,
			ConnectionHandler handler) {
		this.server = server;
		this.s = s;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			server.activeConnections++;
			if (server.isAllowed(s)) {
				handler.handle(new SocketConnection(s));
			}
		} catch (Throwable t) {
			String msg;
			if (t instanceof IOException) {
				// IOException and ProxyException put their text in the log message; anything else
				// is logged under a fixed one.
				msg = "SocketProxyServer.run\t" + t;
			} else if (t instanceof ProxyException) {
				msg = "SocketProxyServer.run\t" + t;
			} else {
				msg = "SocketProxyServer.run";
			}
			SocketProxyServer.logger.log(Level.SEVERE, msg, t);
		} finally {
			server.activeConnections--;
			try {
				if (!s.isClosed())
					s.close();
			} catch (IOException iox) {
			}
		}
	}
}
