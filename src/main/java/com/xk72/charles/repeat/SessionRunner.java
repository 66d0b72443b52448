/*
 * Runs the session's frame loop on a background thread and makes sure the session is closed
 * whenever that loop ends, normally or by exception. Errors from closing are ignored.
 */
package com.xk72.charles.repeat;

import com.xk72.proxy.http2.FrameSource;
import com.xk72.proxy.http2.FrameHandler;
import com.xk72.proxy.http2.Http2ProxyHandler;

import java.io.IOException;

class SessionRunner extends FrameHandler {
    final Http2Session session;

    SessionRunner(Http2Session session, boolean isServer, Http2ProxyHandler.Http2EndPoint localEndPoint, Http2ProxyHandler.Http2EndPoint remoteEndPoint, StreamRegistry streamRegistry, FrameSource frameReader) {
        super(isServer, localEndPoint, remoteEndPoint, streamRegistry, frameReader);
        this.session = session;
    }

    @Override
    public void run() {
        try {
            super.run();
        } finally {
            try {
                session.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
