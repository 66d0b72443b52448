/*
 * Reads an endpoint's next frame, using a header buffer the caller supplies.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint;

import java.io.IOException;

public interface FrameSource {

	Frame readFrame(Http2EndPoint endPoint, byte[] headerBuffer) throws IOException;

}
