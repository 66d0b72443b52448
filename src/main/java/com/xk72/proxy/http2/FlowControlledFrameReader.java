/*
 * Reads the next frame, or returns null once the connection reports finished and no streams
 * remain; the close request is cleared after every call, even on exceptions.
 */
package com.xk72.proxy.http2;

import java.io.IOException;

class FlowControlledFrameReader implements FrameSource {

  final Http2ProxyHandler handler;

  FlowControlledFrameReader(Http2ProxyHandler handler) {
    this.handler = handler;
  }

  @Override public Frame readFrame(Http2ProxyHandler.Http2EndPoint endPoint, byte[] buffer) throws IOException {
    try {
      if (handler.connection.pollFinished(true))
        if (handler.frameQueue.getStreamCount() <= 0)
          return null;
      return Frame.read(endPoint.input, buffer);
    }finally {
      handler.connection.clearCloseRequest();
    }
  }
}
