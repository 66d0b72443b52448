/*
 * Listening proxy server. listen or setBindAddress binds a ServerSocket and, the first time,
 * starts a non-daemon thread running the accept loop in run. Each accepted socket gets a fresh
 * handler from createHandler and runs as a ConnectionTask on a cached pool of daemon threads.
 * Binding to a different address while bound swaps in a new socket and closes the old one, and the
 * loop takes the new socket on its next pass; shutdown clears serverThread and closes the socket,
 * which ends the loop and shuts the pool down.
 */
package com.xk72.proxy.server;

import com.xk72.proxy.ConnectionHandler;
import com.xk72.proxy.routing.HostFilterProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SocketProxyServer extends HostFilterProxy implements
		Runnable {
	static final Logger logger = Logger
			.getLogger("com.xk72.proxy.server.SocketProxyServer");
	private volatile ServerSocket serverSocket;
	protected volatile Thread serverThread;
	private boolean verbose;
	private boolean allowRemote;
	private boolean enabled = true;
	private SocketAddress bindAddress;
	/**
	 * Raised and lowered by ConnectionTask around each connection.
	 */
	int activeConnections = 0;

	public SocketProxyServer() {
	}

	@Override
	public boolean isBound() {
		return serverSocket != null;
	}

	@Override
	public void listen(int port) throws IOException {
		// A port outside 0–65535 falls back to 0, letting the system pick a free port; after
		// listen(-1) getPort reports the chosen one.
		if (port >= 0 && port <= 65535)
			setBindAddress(new InetSocketAddress(port));
		else
			setBindAddress(new InetSocketAddress(0));
	}

	public void setBindAddress(SocketAddress addr) throws IOException {
		// Only the first bind starts the accept thread; later calls rebind only when the address
		// differs, so repeating the same address does nothing.
		if (!isBound()) {
			serverSocket = createServerSocket(addr);
			bindAddress = addr;
			// Not a daemon, so the listening thread keeps the JVM alive until shutdown.
			serverThread = new Thread(this, getClass().getName());
			serverThread.setPriority(Thread.NORM_PRIORITY);
			serverThread.setDaemon(false);
			serverThread.start();
		} else {
			if (!addr.equals(bindAddress)) {
				ServerSocket s = serverSocket;
				// The new socket is bound before the old one is closed, so a failed bind throws
				// and leaves the current socket in place.
				serverSocket = createServerSocket(addr);
				bindAddress = addr;
				s.close();
			}
		}
	}

	protected ServerSocket createServerSocket(SocketAddress addr)
			throws IOException {
		ServerSocket serverSocket = new ServerSocket();
		serverSocket.bind(addr);
		return serverSocket;
	}

	protected abstract ConnectionHandler createHandler();

	public InputStream wrapInput(InputStream in) {
		return in;
	}

	public OutputStream wrapOutput(OutputStream out) {
		return out;
	}

	protected boolean isAllowed(Socket s) {
		// With no settings every peer is allowed.
		if (proxySettings != null) {
			return proxySettings.isAllowed(s.getInetAddress());
		}
		return true;
	}

	@Override
	public void run() {
		final ExecutorService executor = Executors
				.newCachedThreadPool(new ServerThreadFactory(this));
		try {
			// shutdown() clears serverThread and closes the socket; that closing makes accept throw,
			// which ends the loop.
			while (serverThread != null) {
				// Reading the field into a local lets the catch below tell whether the socket was
				// replaced during accept.
				ServerSocket lserverSocket = serverSocket;
				try {
					Socket s = lserverSocket.accept();
					dispatch(executor, s);
				} catch (IOException ex) {
					// An accept failure after shutdown, or on a socket just replaced by a rebind,
					// comes from that closing and is not logged.
					if (serverThread != null && (lserverSocket == serverSocket)) {
						logger.log(Level.WARNING, ex.toString(), ex);
					}
				}
			}
		} finally {
			// Stops new tasks only; connections already running are left to finish.
			executor.shutdown();
		}
	}

	private void dispatch(ExecutorService executor, Socket s) {
		// Each connection gets its own handler.
		ConnectionHandler handler = createHandler();
		executor.execute(new ConnectionTask(this, s, handler));
	}

	@Override
	public void shutdown() throws IOException {
		if (serverThread != null) {
			serverThread.interrupt();
			serverThread = null;
		}
		if (serverSocket != null) {
			serverSocket.close();
			serverSocket = null;
		}
	}

	@Override
	public boolean isRunning() {
		return serverThread != null;
	}

	@Override
	public int getPort() {
		// Requires a bound socket; after shutdown serverSocket is null.
		return serverSocket.getLocalPort();
	}

	public InetSocketAddress getLocalSocketAddress() {
		return (InetSocketAddress) serverSocket.getLocalSocketAddress();
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public boolean isAllowRemote() {
		return allowRemote;
	}

	public void setSupportsTransparent(boolean allowRemote) {
		this.allowRemote = allowRemote;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
