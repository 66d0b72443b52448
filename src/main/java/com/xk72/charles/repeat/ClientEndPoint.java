/*
 * Client-side HTTP/2 end point for a repeat session, which has no real client behind it. Its
 * writeWindow override returns the given routing id unchanged and leaves the target stream alone.
 */
package com.xk72.charles.repeat;

import com.xk72.proxy.http2.Http2OutputStream;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

class ClientEndPoint extends Http2ProxyHandler.Http2EndPoint {
    final Http2Session session;

    ClientEndPoint(Http2Session session, EndPointType type, String url, HttpInputStream httpInput, HttpOutputStream httpOutput) {
        super(type, url, httpInput, httpOutput);
        this.session = session;
    }

    @Override
    public synchronized int writeWindow(int routingId, Http2OutputStream targetStream, boolean disconnecting) {
        return routingId;
    }
}
