/*
 * Frame source for the session's frame loop that reads each frame straight from the given end
 * point's input, using the caller's buffer.
 */
package com.xk72.charles.repeat;

import com.xk72.proxy.http2.Frame;
import com.xk72.proxy.http2.FrameSource;
import com.xk72.proxy.http2.Http2ProxyHandler;

import java.io.IOException;

class FrameReader implements FrameSource {
    final Http2Session session;

    FrameReader(Http2Session session) {
        this.session = session;
    }

    @Override
    public Frame readFrame(Http2ProxyHandler.Http2EndPoint endPoint, byte[] buffer) throws IOException {
        return Frame.read(endPoint.getInput(), buffer);
    }
}
