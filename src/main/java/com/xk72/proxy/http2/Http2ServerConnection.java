/*
 * Presents one HTTP/2 stream as a ServerConnection, so proxy code reads and writes it through the
 * stream's Http2InputStream and Http2OutputStream while the shared connection stays with the
 * delegate. Readiness, connection state and target checks pass through to the delegate, but the
 * stream cannot be reconnected and never reports itself persistent. On reuse it fills the event
 * with connection timings or keep-alive flags and with stream attributes, then hands the event to
 * the listener.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ServerConnection;
import com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.IOException;

public class Http2ServerConnection implements ServerConnection {

	private final ServerConnection delegate;
	private final ProxyEvent connectionEvent;
	private final boolean firstStream;
	private final Http2InputStream stream;
	private final Http2OutputStream outputStream;
	private final EventListener listener;

	/**
	 * Cleared by close, which makes isConnected false even while the delegate stays connected.
	 */
	private volatile boolean open = true;

	public Http2ServerConnection(final ServerConnection delegate, final ProxyEvent connectionEvent, boolean firstStream, final Http2InputStream stream, final Http2OutputStream outputStream, EventListener listener) {
		this.delegate = delegate;
		this.connectionEvent = connectionEvent;
		this.firstStream = firstStream;
		this.stream = stream;
		this.outputStream = outputStream;
		this.listener = listener;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public boolean isReady() {
		return delegate.isReady();
	}

	public Http2InputStream getStream() {
		return stream;
	}

	public Http2OutputStream getOutputStream() {
		return outputStream;
	}

	@Override
	public boolean isOpen() {
		return false;
	}

	@Override
	public boolean hasPendingData() {
		return true;
	}

	@Override
	public boolean isConnected() {
		return open && delegate.isConnected();
	}

	@Override
	public boolean isForOtherTarget(ProxyEvent event) {
		Fields requestHeader = event.getRequestHeader();
		// Push-promise request headers always count as another target; all others defer to the
		// delegate.
		if (requestHeader instanceof Http2Fields && ((Http2Fields) requestHeader).isPushPromise()) {
			return true;
		} else {
			return delegate.isForOtherTarget(event);
		}
	}

	@Override
	public void connect(ProxyEvent event) throws IOException {
		throw new IOException("Cannot reconnect an HTTP2 stream");
	}

	@Override
	public void reuse(final ProxyEvent event) {
		this.delegate.reuse(event);
		// The first stream on the connection copies setup timings and handshake sizes from
		// connectionEvent and marks keep-alive false. A later one only marks the client kept alive.
		if (firstStream) {
			event.setClientKeptAlive(false);
			event.setKeptAlive(false);
			event.setDnsDuration(connectionEvent.getDnsDuration());
			event.setConnectDuration(connectionEvent.getConnectDuration());
			event.setSslDuration(connectionEvent.getSslDuration());
			event.setClientSslDuration(connectionEvent.getClientSslDuration());
			event.setRequestHandshakeSize(connectionEvent.getRequestHandshakeSize());
			event.setResponseHandshakeSize(connectionEvent.getResponseHandshakeSize());
		} else {
			event.setClientKeptAlive(true);
		}
		event.setSslInfo(connectionEvent);
		fillConnectionAttributes(event);
	}

	// Allows HTTP/2 to add additional attributes to the connection record
	protected void fillConnectionAttributes(ProxyEvent event) {
		// Adds the stream id and both endpoint settings tables as attributes; the listener, if
		// set, sees the event only after they are added.
		event.setConnectionAttribute("Stream Id", String.valueOf(outputStream.getStreamId()));
		final Http2EndPoint endPoint = outputStream.getEndPoint();
		event.setConnectionAttribute("Client Settings", formatSettings(endPoint.getLocalSettings()));
		event.setConnectionAttribute("Server Settings", formatSettings(endPoint.getPeerSettings()));
		if (listener != null) {
			listener.handleEvent(event);
		}
	}

	/**
	 * Formats six settings, array indexes 0 to 5 in setting-id order, one "NAME = value" line
	 * each.
	 */
	private static String formatSettings(final int[] peerSettings) {
		StringBuilder postfix = new StringBuilder();
		appendSetting(postfix, "SETTINGS_HEADER_TABLE_SIZE", peerSettings[0]);
		appendSetting(postfix, "SETTINGS_ENABLE_PUSH", peerSettings[1]);
		appendSetting(postfix, "SETTINGS_MAX_CONCURRENT_STREAMS", peerSettings[2]);
		appendSetting(postfix, "SETTINGS_INITIAL_WINDOW_SIZE", peerSettings[3]);
		appendSetting(postfix, "SETTINGS_MAX_FRAME_SIZE", peerSettings[4]);
		appendSetting(postfix, "SETTINGS_MAX_HEADER_LIST_SIZE", peerSettings[5]);
		return postfix.toString();
	}

	private static StringBuilder appendSetting(final StringBuilder postfix, final String message, final int value) {
		postfix.append(message).append(" = ");
		// A negative value prints as unlimited, so -1 at index 2 gives
		// "SETTINGS_MAX_CONCURRENT_STREAMS = unlimited".
		if (value < 0) {
			postfix.append("unlimited");
		} else {
			postfix.append(value);
		}
		postfix.append('\n');
		return postfix;
	}

	@Override
	public void close() {
		// Only the stream pair is closed; the delegate connection is left untouched.
		this.open = false;
		stream.close();
		outputStream.close();
	}

	@Override
	public void prepare() {
		stream.finishWriting();
	}

	@Override
	public HttpOutputStream getOutput() {
		// Reads and writes go to the stream pair rather than to the delegate.
		return getOutputStream();
	}

	@Override
	public HttpInputStream getInput() {
		return getStream();
	}

}
