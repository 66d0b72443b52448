/*
 * Presents an accepted socket as ConnectionStreams. The constructor wraps the socket's streams
 * once in buffered HTTP reader and writer objects that every later getInput and getOutput call
 * returns. The read limit is the socket timeout, addresses and ports come from the socket, error
 * pages are written to the same output through ProxyErrorReporter, and extensions are created
 * lazily and cached per factory.
 */
package com.xk72.proxy.server;

import com.xk72.proxy.ConnectionExtension;
import com.xk72.proxy.ConnectionStreams;
import com.xk72.proxy.ExtensionFactory;
import com.xk72.proxy.ProxyErrorReporter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

public class SocketConnection implements ConnectionStreams {
	private final Socket socket;
	private final HttpInputStream reader;
	private final HttpOutputStream writer;
	/**
	 * Keyed by the factory object itself; sized for the common case of one extension.
	 */
	private final Map<Object, ConnectionExtension> extensions = new HashMap<Object, ConnectionExtension>(
			1);

	public SocketConnection(Socket socket) throws IOException {
		this.socket = socket;
		reader = new HttpInputStream(new BufferedInputStream(
				socket.getInputStream()));
		writer = new HttpOutputStream(new BufferedOutputStream(
				socket.getOutputStream()));
	}

	public Socket getSocket() {
		return socket;
	}

	@Override
	public void setReadLimit(int timeout) throws SocketException {
		// Milliseconds, as Socket.setSoTimeout takes them; 0 means reads wait forever, otherwise a
		// blocked read throws SocketTimeoutException.
		socket.setSoTimeout(timeout);
	}

	@Override
	public int getReadLimit() throws SocketException {
		return socket.getSoTimeout();
	}

	@Override
	public String getDescription() {
		// Callers get null here and must cope with no description.
		return null;
	}

	@Override
	public HttpInputStream getInput() {
		return reader;
	}

	@Override
	public HttpOutputStream getOutput() {
		return writer;
	}

	@Override
	public InetAddress getRemoteAddress() {
		return socket.getInetAddress();
	}

	@Override
	public int getRemotePort() {
		return socket.getPort();
	}

	@Override
	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}

	@Override
	public int getLocalPort() {
		return socket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		// Closing the socket also closes its streams.
		socket.close();
	}

	@Override
	public void reportError(ProxyEvent e, int responseCode, String title,
			Exception ex, boolean headerSentAlready, boolean prose) {
		// Writes through the buffered writer that getOutput returns.
		ProxyErrorReporter.writeError(e, responseCode, title, ex, this.getOutput(),
				headerSentAlready, prose);
	}

	@Override
	public ConnectionExtension openChannel(ExtensionFactory factory) {
		// Holding the lock across create means the same factory yields one extension even with
		// concurrent callers, created on first request and returned thereafter.
		synchronized (extensions) {
			ConnectionExtension extension = extensions.get(factory);
			if (extension == null) {
				extension = factory.create(this);
				extensions.put(factory, extension);
			}
			return extension;
		}
	}
}
