package com.xk72.charles.repeat;

import com.xk72.proxy.http2.Http2Stream;

/**
 * Lets the frame dispatcher look up this session's streams by id. A lookup for an id that is not
 * registered fails with a NullPointerException.
 */
class StreamRegistry implements com.xk72.proxy.http2.StreamRegistry {
    final Http2Session session;

    StreamRegistry(Http2Session session) {
        this.session = session;
    }

    @Override
    public int getLastStreamId() {
        return session.lastStreamId;
    }

    @Override
    public Http2Stream getStream(int streamId) {
        return session.getStream(streamId).getResponseStream();
    }

    @Override
    public Http2Stream getClientStream(int streamId) {
        return session.getStream(streamId).getRequestStream();
    }

    @Override
    public Http2Stream getServerStream(int streamId) {
        return session.getStream(streamId).getResponseStream();
    }

    /**
     * The server is never expected to open streams here.
     */
    @Override
    public Http2Stream createStream(int httpMethod, int streamId) {
        throw new UnsupportedOperationException();
    }
}
