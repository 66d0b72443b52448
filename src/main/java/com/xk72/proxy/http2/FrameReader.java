/*
 * Reads the next frame from an end point, or returns null when the connection reports finished and
 * the frame queue holds no streams.
 */
package com.xk72.proxy.http2;

import java.io.IOException;

class FrameReader implements FrameSource {

  final Http2ProxyHandler handler;

  FrameReader(Http2ProxyHandler handler) {
    this.handler = handler;
  }

  @Override public Frame readFrame(Http2ProxyHandler.Http2EndPoint endPoint, byte[] buffer) throws IOException {
    if (handler.connection.pollFinished(false))
      if (handler.frameQueue.getStreamCount() <= 0)
        return null;
    return Frame.read(endPoint.input, buffer);
  }
}
