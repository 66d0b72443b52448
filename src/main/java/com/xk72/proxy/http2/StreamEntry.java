/*
 * Holds a stream's handler, its inbound and outbound sinks, and a finished flag that FrameQueue
 * sets and reads while holding its map lock.
 */
package com.xk72.proxy.http2;

class StreamEntry {

	private final Http2Stream handler;
	private final StreamSink inbound;
	private final StreamSink outbound;
	private boolean finished;

	public StreamEntry(Http2Stream handler, StreamSink inbound, StreamSink outbound) {
		this.handler = handler;
		this.inbound = inbound;
		this.outbound = outbound;
	}

	public Http2Stream getHandler() {
		return handler;
	}

	public StreamSink getInbound() {
		return inbound;
	}

	public StreamSink getOutbound() {
		return outbound;
	}

	public boolean isFinished() {
		return finished;
	}

	public void markFinished() {
		this.finished = true;
	}

}
