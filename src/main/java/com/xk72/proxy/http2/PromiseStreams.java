package com.xk72.proxy.http2;

class PromiseStreams implements StreamTable {

  final Http2ProxyHandler handler;

  PromiseStreams(Http2ProxyHandler handler) {
    this.handler = handler;
  }

  @Override public int getStreamCount() {
    return handler.frameQueue.getServerStreamCount();
  }

  @Override public StreamHandle findStream(int i) {
    return handler.frameQueue.getStream(i);
  }

  /**
   * getStream and findStream are swapped compared with ClientStreams, and no stream is opened here
   * without a promise.
   */
  @Override public StreamHandle getStream(int i) {
    return handler.frameQueue.findStream(i);
  }

  @Override public StreamHandle getOrOpenStream(int i) {
    return handler.frameQueue.findStream(i);
  }

  /**
   * Promise streams are created with their parent id and registered before the handle is looked
   * up.
   */
  @Override public StreamHandle openPromiseStream(int parentId, int streamId) {
    final Http2Stream output = handler.newPushStream(parentId, streamId);
    handler.frameQueue.addStream(output);
    return handler.frameQueue.getStream(streamId);
  }
}
