/*
 * Serves client-side stream lookups from the handler's frame queue, creates a push sink on first
 * use, and refuses promise streams.
 */
package com.xk72.proxy.http2;

class ClientStreams implements StreamRegistry {
  final Http2ProxyHandler handler;

  ClientStreams(Http2ProxyHandler handler) {
    this.handler = handler;
  }

  @Override public int getCount() {
    return handler.frameQueue.getClientStreamCount();
  }

  @Override public StreamSink getInboundSink(int i) {
    return handler.frameQueue.getStream(i);
  }

  @Override public StreamSink getOutboundSink(int i) {
    return handler.frameQueue.findStream(i);
  }

  /**
   * For an unknown id, creates and registers a stream, then fetches the sink back from the queue
   * so the caller gets the queue's handle.
   */
  @Override public StreamSink getPushSink(int streamId) {
    StreamSink handle = handler.frameQueue.getStream(streamId);
    if (handle == null) {
      Http2Stream stream = handler.newStream(streamId);
      handler.frameQueue.addStream(stream);
      return handler.frameQueue.getStream(streamId);
    }
    return handle;
  }

  @Override public StreamSink getSinkFor(int parentId, int streamId) {
    throw new IllegalStateException("Clients cannot create promise streams");
  }
}
