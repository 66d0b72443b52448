/*
 * Keeps a table of HTTP/2 streams by id, each with a pair of sinks crossing the session endpoint
 * and the stream's server connection, and starts each stream's handler once it is registered.
 * Lookups, finish marks and shutdown all synchronize on the map. Shutdown resets every sink, then
 * waits until each stream has been marked finished.
 */
package com.xk72.proxy.http2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FrameQueue {

	private final Map<Integer, StreamEntry> streams = new HashMap<>();
	/**
	 * Highest odd (client-initiated) and even (server-initiated) ids seen; the count getters
	 * return these, not the number of streams.
	 */
	private volatile int lastClientId = 0, lastServerId = 0;

	public void addStream(Http2Stream stream) {
		final int streamId = stream.getStreamId();
		if (streamId % 2 == 1) {
			lastClientId = Math.max(lastClientId, streamId);
		} else {
			lastServerId = Math.max(lastServerId, streamId);
		}
		synchronized (streams) {
			streams.put(streamId, new StreamEntry(stream, new EndPointStreamSink(stream.getEndPoint().getStream(), stream.getStream().getOutputStream()), new EndPointStreamSink(stream.getStream().getStream(), stream.getEndPoint().getOutput())));
		}
		// Submitted only after the entry is in the map, so frames for the stream find its sinks.
		stream.submit();
	}

	public StreamSink getStream(final int streamId) {
		synchronized (streams) {
			final StreamEntry entry = streams.get(streamId);
			return entry == null ? null : entry.getInbound();
		}
	}

	public StreamSink findStream(final int streamId) {
		synchronized (streams) {
			final StreamEntry entry = streams.get(streamId);
			return entry == null ? null : entry.getOutbound();
		}
	}

	public void markFinished(int streamId) {
		synchronized (streams) {
			StreamEntry entry = streams.get(streamId);
			if (entry != null) {
				entry.markFinished();
				streams.notifyAll();
			}
		}
	}

	public int getStreamCount() {
		synchronized (streams) {
			return streams.size();
		}
	}

	public void shutdown() throws InterruptedException, IOException {
		synchronized (streams) {
			for (StreamEntry entry : streams.values()) {
				entry.getInbound().resetStream(0, null);
			}
			for (StreamEntry entry : streams.values()) {
				entry.getOutbound().resetStream(0, null);
			}
			while (hasActive()) {
				streams.wait();
			}
		}
	}

	private boolean hasActive() {
		return streams.values().stream().filter(i -> !i.isFinished()).findAny().isPresent();
	}

	public int getClientStreamCount() {
		return lastClientId;
	}

	public int getServerStreamCount() {
		return lastServerId;
	}

}
