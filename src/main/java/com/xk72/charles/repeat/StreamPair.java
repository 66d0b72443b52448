package com.xk72.charles.repeat;

import com.xk72.proxy.http2.Http2Stream;

/**
 * Holds the request-side and response-side duplex streams registered for one stream id.
 */
class StreamPair {
    private final Http2Stream requestStream;
    private final Http2Stream responseStream;

    public StreamPair(Http2Stream requestStream, Http2Stream responseStream) {
        this.requestStream = requestStream;
        this.responseStream = responseStream;
    }

    public Http2Stream getRequestStream() {
        return requestStream;
    }

    public Http2Stream getResponseStream() {
        return responseStream;
    }
}
