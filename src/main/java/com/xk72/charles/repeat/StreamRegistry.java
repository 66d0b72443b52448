/*
 * Lets the frame handler look up a stream's sinks by id in the session's map. Push and inbound
 * lookups both return the response sink, outbound returns the request sink. The id must be
 * registered, since getStream returns null otherwise. getCount reports the highest allocated id,
 * not the number of open streams.
 */
package com.xk72.charles.repeat;

import com.xk72.proxy.http2.StreamSink;

class StreamRegistry implements com.xk72.proxy.http2.StreamRegistry {
    final Http2Session session;

    StreamRegistry(Http2Session session) {
        this.session = session;
    }

    @Override
    public int getCount() {
        return session.lastStreamId;
    }

    @Override
    public StreamSink getPushSink(int streamId) {
        return session.getStream(streamId).getResponseStream();
    }

    @Override
    public StreamSink getOutboundSink(int streamId) {
        return session.getStream(streamId).getRequestStream();
    }

    @Override
    public StreamSink getInboundSink(int streamId) {
        return session.getStream(streamId).getResponseStream();
    }

    @Override
    public StreamSink getSinkFor(int httpMethod, int streamId) {
        throw new UnsupportedOperationException();
    }
}
