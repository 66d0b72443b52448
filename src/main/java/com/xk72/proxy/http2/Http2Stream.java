/*
 * Runs the proxy handler for a single HTTP/2 stream on a background thread, passing it the session
 * endpoint, the stream's server connection and the connection. FrameQueue registers the stream's
 * sinks before calling submit. Run always reports completion back to the FrameQueue, so its
 * shutdown can stop waiting.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpProxyHandler;
import com.xk72.util.BackgroundExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Http2Stream implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(Http2ProxyHandler.class.getName() + ".StreamHandler");

	private final String name;
	private final FrameQueue streamTable;
	private final HttpProxyHandler handler;
	private final int streamId;
	private final Http2Session endPoint;
	private final Http2ServerConnection stream;
	private final Connection connection;

	public Http2Stream(String name, FrameQueue streamTable, HttpProxyHandler handler, int streamId, final Http2Session endPoint, final Http2ServerConnection stream, final Connection connection) {
		this.name = name;
		this.streamTable = streamTable;
		this.handler = handler;
		this.streamId = streamId;
		this.endPoint = endPoint;
		this.stream = stream;
		this.connection = connection;
	}

	public void submit() {
		BackgroundExecutor.submitRunnable(this);
	}

	public int getStreamId() {
		return streamId;
	}

	public Http2Session getEndPoint() {
		return endPoint;
	}

	public Http2ServerConnection getStream() {
		return stream;
	}

	@Override
	public void run() {
		Level streamLevel = Level.FINE;
		if (LOGGER.isLoggable(streamLevel)) {
			LOGGER.log(streamLevel, name + " stream " + streamId + " starting");
		}
		try {
			handler.proxyConnection(endPoint, stream, connection);
		} catch (RuntimeException rt) {
			// Runtime failures are logged and swallowed.
			LOGGER.log(Level.SEVERE, "Unexpected error handling stream " + streamId, rt);
		} catch (ProxyException pp) {
			LOGGER.log(Level.SEVERE, "Error handling stream " + streamId, pp);
			// A ProxyException is rethrown wrapped; the finally block still marks the stream
			// finished first.
			throw new RuntimeException(pp);
		} finally {
			// Wakes any FrameQueue.shutdown waiter.
			streamTable.markFinished(streamId);
			if (LOGGER.isLoggable(streamLevel)) {
				LOGGER.log(streamLevel, name + " stream " + streamId + " finished");
			}
		}
	}

}
