/*
 * Bundles what a caller needs for one repeated HTTP/2 stream: the handler that drives the
 * exchange, the request data stream fed from the stored body, and the response fields stream.
 */
package com.xk72.charles.repeat;

import com.xk72.proxy.http2.Http2InputStream;
import com.xk72.proxy.http2.Http2OutputStream;
import com.xk72.proxy.http2.Http2ServerConnection;

public class RepeatStream {
    private final Http2ServerConnection handler;
    private final Http2InputStream dataStream;
    private final Http2OutputStream outputStream;

    public RepeatStream(Http2ServerConnection handler, Http2InputStream dataStream, Http2OutputStream outputStream) {
        this.handler = handler;
        this.dataStream = dataStream;
        this.outputStream = outputStream;
    }

    public Http2ServerConnection getHandler() {
        return handler;
    }

    public Http2InputStream getDataStream() {
        return dataStream;
    }

    public Http2OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        // Closing the handler also removes the stream from its session's map.
        handler.close();
        outputStream.close();
    }
}
