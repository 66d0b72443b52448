/*
 * Holds the two sinks for one stream id; openStream builds the request sink from request data and
 * response data, and the response sink from request fields and response fields.
 */
package com.xk72.charles.repeat;

import com.xk72.proxy.http2.StreamSink;

class StreamPair {
    private final StreamSink requestStream;
    private final StreamSink responseStream;

    public StreamPair(StreamSink requestStream, StreamSink responseStream) {
        this.requestStream = requestStream;
        this.responseStream = responseStream;
    }

    public StreamSink getRequestStream() {
        return requestStream;
    }

    public StreamSink getResponseStream() {
        return responseStream;
    }
}
