/*
 * Output stream for a repeated HTTP/2 stream that writes header fields in stream id order within
 * one Http2Session. writeFields waits until the previous stream's fields are written, writes its
 * own, and then marks this stream done.
 */
package com.xk72.charles.repeat;

import com.xk72.proxy.Fields;
import com.xk72.proxy.http2.Http2InputStream;
import com.xk72.proxy.http2.Http2OutputStream;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.proxy.http2.StreamTracker;
import com.xk72.proxy.io.WriteResult;

import java.io.IOException;

class RepeatOutputStream extends Http2OutputStream {
    final Http2Session session;
    final int previousStreamId;
    final int streamId;

    RepeatOutputStream(Http2Session session,
                       StreamTracker streamTracker,
                       int priority_array,
                       Http2InputStream streamSocket,
                       Http2ProxyHandler.Http2EndPoint endPoint,
                       int previousStreamId,
                       int streamId) {
        super(streamTracker, priority_array, streamSocket, endPoint);
        this.session = session;
        this.previousStreamId = previousStreamId;
        this.streamId = streamId;
    }

    @Override
    public WriteResult writeFields(Fields fields, boolean hasBody) throws IOException {
        session.awaitWindow(previousStreamId);
        try {
            return super.writeFields(fields, hasBody);
        } finally {
            session.updateWindow(streamId);
        }
    }
}
