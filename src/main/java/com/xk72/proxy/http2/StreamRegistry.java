/*
 * Looks up the sink for a stream id as FrameHandler routes frames.
 */
package com.xk72.proxy.http2;

public interface StreamRegistry {

	StreamSink getInboundSink(int streamId);

	StreamSink getOutboundSink(int streamId);

	StreamSink getPushSink(int streamId);

	StreamSink getSinkFor(int parentStreamId, int pushStreamId);

	int getCount();

}
