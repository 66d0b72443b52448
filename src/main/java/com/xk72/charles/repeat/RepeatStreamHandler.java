/*
 * Per-stream handler for a repeated HTTP/2 request, created by Http2Session.openStream. Its close
 * also removes the stream id from the session's streams map under that map's lock, which is how
 * Http2Session.close sees a stream has finished.
 */
package com.xk72.charles.repeat;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ServerConnection;
import com.xk72.proxy.http2.Http2InputStream;
import com.xk72.proxy.http2.Http2OutputStream;
import com.xk72.proxy.http2.Http2ServerConnection;
import com.xk72.proxy.http2.EventListener;

class RepeatStreamHandler extends Http2ServerConnection {
    final Http2Session session;
    final int streamId;

    RepeatStreamHandler(Http2Session session, ServerConnection serverConnection, ProxyEvent proxyEvent, boolean basicAuth, Http2InputStream msgFrameHandler, Http2OutputStream pb_key, EventListener cacheLoader, int streamId) {
        super(serverConnection, proxyEvent, basicAuth, msgFrameHandler, pb_key, cacheLoader);
        this.session = session;
        this.streamId = streamId;
    }

    @Override
    public void close() {
        super.close();
        synchronized (session.streams) {
            session.streams.remove(streamId);
        }
    }
}
