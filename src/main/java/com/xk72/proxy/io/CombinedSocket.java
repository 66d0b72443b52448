/*
 * Presents an existing socket with replacement input and output streams, so code written against
 * Socket reads and writes through the supplied streams while connection state, addresses and
 * options come from the original. The two stream getters return the constructor's streams
 * unchanged, and the other overrides pass each call straight to the wrapped socket. Socket methods
 * not overridden here run on the base Socket instead.
 */
package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

/**
 * Subclass of {@link Socket} that takes an existing {@link Socket} and a custom {@link InputStream} and {@link OutputStream} and combines them to create a new socket. Only the {@link InputStream} and {@link OutputStream} will be
 * different from the original {@link Socket}
 */
public class CombinedSocket extends Socket {

	/**
	 * The implicit super() call leaves the inherited Socket unconnected, so every query about the
	 * real connection must be forwarded to this socket to give a meaningful answer.
	 */
	private final Socket socket;

	/**
	 * Handed out as is by the stream getters; nothing checks for null, so a null passed in reaches
	 * callers.
	 */
	private final InputStream input;
	private final OutputStream output;

	/**
	 * Only stores the references; the streams need not come from socket, and nothing here ties
	 * their lifetime to it.
	 */
	public CombinedSocket(Socket socket, InputStream input, OutputStream output) {
		this.socket = socket;
		this.input = input;
		this.output = output;
	}

	/**
	 * Returns the same instance on every call and, unlike a plain Socket, never throws, even after
	 * close or shutdownInput.
	 */
	@Override
	public InputStream getInputStream() {
		return input;
	}

	@Override
	public OutputStream getOutputStream() {
		return output;
	}

	/**
	 * Binding and connecting act on the wrapped socket, so an unconnected socket can be wrapped
	 * first and connected through this object afterwards.
	 */
	@Override
	public void bind(SocketAddress bindpoint) throws IOException {
		socket.bind(bindpoint);
	}

	@Override
	public void connect(SocketAddress endpoint) throws IOException {
		socket.connect(endpoint);
	}

	@Override
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		socket.connect(endpoint, timeout);
	}

	@Override
	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	@Override
	public int getLocalPort() {
		return socket.getLocalPort();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return socket.getLocalSocketAddress();
	}

	@Override
	public int getPort() {
		return socket.getPort();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return socket.getRemoteSocketAddress();
	}

	@Override
	public boolean isBound() {
		return socket.isBound();
	}

	/**
	 * Reflects the wrapped socket, which is the one close() acts on.
	 */
	@Override
	public boolean isClosed() {
		return socket.isClosed();
	}

	@Override
	public boolean isConnected() {
		return socket.isConnected();
	}

	@Override
	public boolean isInputShutdown() {
		return socket.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown() {
		return socket.isOutputShutdown();
	}

	@Override
	public String toString() {
		return socket.toString();
	}

	/**
	 * Only the wrapped socket is closed here; the supplied streams are not closed by this method,
	 * so any data they buffer must be flushed or closed through them.
	 */
	@Override
	public void close() throws IOException {
		socket.close();
	}

	/**
	 * Acts on the wrapped socket alone; how reads through the supplied input stream respond
	 * depends on what that stream reads from.
	 */
	@Override
	public void shutdownInput() throws IOException {
		socket.shutdownInput();
	}

	@Override
	public void shutdownOutput() throws IOException {
		socket.shutdownOutput();
	}

	/**
	 * May be null, following the wrapped socket; a channel obtained here bypasses the replacement
	 * streams.
	 */
	@Override
	public SocketChannel getChannel() {
		return socket.getChannel();
	}

	@Override
	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}

	@Override
	public boolean getKeepAlive() throws SocketException {
		return socket.getKeepAlive();
	}

	@Override
	public int getReceiveBufferSize() throws SocketException {
		return socket.getReceiveBufferSize();
	}

	@Override
	public boolean getReuseAddress() throws SocketException {
		return socket.getReuseAddress();
	}

	@Override
	public int getSendBufferSize() throws SocketException {
		return socket.getSendBufferSize();
	}

	@Override
	public int getSoLinger() throws SocketException {
		return socket.getSoLinger();
	}

	@Override
	public int getSoTimeout() throws SocketException {
		return socket.getSoTimeout();
	}

	@Override
	public boolean getTcpNoDelay() throws SocketException {
		return socket.getTcpNoDelay();
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException {
		socket.setKeepAlive(on);
	}

	@Override
	public void setReceiveBufferSize(int size) throws SocketException {
		socket.setReceiveBufferSize(size);
	}

	@Override
	public void setReuseAddress(boolean on) throws SocketException {
		socket.setReuseAddress(on);
	}

	@Override
	public void setSendBufferSize(int size) throws SocketException {
		socket.setSendBufferSize(size);
	}

	@Override
	public void setSoLinger(boolean on, int linger) throws SocketException {
		socket.setSoLinger(on, linger);
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		socket.setTcpNoDelay(on);
	}

	@Override
	public boolean getOOBInline() throws SocketException {
		return socket.getOOBInline();
	}

	@Override
	public void setOOBInline(boolean on) throws SocketException {
		socket.setOOBInline(on);
	}

	@Override
	public void sendUrgentData(int value) throws IOException {
		socket.sendUrgentData(value);
	}

	@Override
	public int getTrafficClass() throws SocketException {
		return socket.getTrafficClass();
	}

	@Override
	public void setTrafficClass(int value) throws SocketException {
		socket.setTrafficClass(value);
	}

	@Override
	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		socket.setPerformancePreferences(connectionTime, latency, bandwidth);
	}
}
