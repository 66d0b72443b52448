/*
 * Adapts one direction of an HTTP/2 stream to StreamSink. Headers, data and resets go to an
 * Http2InputStream, while window updates and closes also act on the paired Http2OutputStream.
 * FrameQueue builds two of these per stream, with the endpoints crossed.
 */
package com.xk72.proxy.http2;

import java.io.IOException;

public class EndPointStreamSink implements StreamSink {

	private final Http2InputStream endPoint;
	private final Http2OutputStream outputStream;

	public EndPointStreamSink(final Http2InputStream endPoint, Http2OutputStream outputStream) {
		this.endPoint = endPoint;
		this.outputStream = outputStream;
	}

	@Override
	public void receiveHeaders(Http2Fields fields, boolean maxSize) {
		endPoint.enqueue(fields, maxSize);
	}

	@Override
	public void receiveData(Frame frame) throws IOException {
		endPoint.receiveFrame(frame);
	}

	@Override
	public void receiveWindowUpdate(int windowUpdateSize) {
		// Releases send credit on the output and grows the input's mark capacity by the same
		// amount.
		outputStream.releaseWindow(windowUpdateSize);
		endPoint.ensureMarkCapacity(windowUpdateSize);
	}

	@Override
	public void resetStream(int errorCode, final Http2ProxyHandler.Http2EndPoint.EndPointType endPointType) {
		endPoint.reset2(errorCode, endPointType);
	}

	@Override
	public void closeStream(int errorCode, final Http2ProxyHandler.Http2EndPoint.EndPointType endPointType) {
		// Ends the output before resetting the input.
		outputStream.end();
		endPoint.reset2(errorCode, endPointType);
	}

	@Override
	public long getWindow() {
		return outputStream.getLastActivity();
	}

}
