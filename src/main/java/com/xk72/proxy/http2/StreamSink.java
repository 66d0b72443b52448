/*
 * Receiving side of one direction of an HTTP/2 stream, fed by FrameHandler with decoded headers,
 * DATA frames, window updates, resets and closes.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint.EndPointType;

import java.io.IOException;

// This provides an interface to an I/O stream
public interface StreamSink {

	void receiveHeaders(Http2Fields fields, boolean maxSize);

	void resetStream(int errorCode, EndPointType endPointType) throws IOException;

	void closeStream(int errorCode, EndPointType endPointType);

	void receiveData(Frame frame) throws IOException;

	void receiveWindowUpdate(int windowUpdateSize);

	long getWindow();

}
