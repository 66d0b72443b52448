package com.xk72.proxy.http2;

class PromiseStreams implements StreamRegistry {

  final Http2ProxyHandler handler;

  PromiseStreams(Http2ProxyHandler handler) {
    this.handler = handler;
  }

  @Override public int getCount() {
    return handler.frameQueue.getServerStreamCount();
  }

  @Override public StreamSink getOutboundSink(int i) {
    return handler.frameQueue.getStream(i);
  }

  /**
   * The inbound and outbound sinks are swapped compared with ClientStreams, and no stream is opened
   * here without a promise.
   */
  @Override public StreamSink getInboundSink(int i) {
    return handler.frameQueue.findStream(i);
  }

  @Override public StreamSink getPushSink(int i) {
    return handler.frameQueue.findStream(i);
  }

  /**
   * Promise streams are created with their parent id and registered before the handle is looked
   * up.
   */
  @Override public StreamSink getSinkFor(int parentId, int streamId) {
    final Http2Stream output = handler.newPushStream(parentId, streamId);
    handler.frameQueue.addStream(output);
    return handler.frameQueue.getStream(streamId);
  }
}
