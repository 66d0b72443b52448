/*
 * A direct socket whose streams pass through throttles. Output is throttled by the outbound
 * Throttle and then wrapped in a LatencyOutputStream using the strategy. Input passes through a
 * ThrottledStreamFilter and a counting stream, then the inbound Throttle. Each stream is built on
 * its first request and reused after that.
 */
package com.xk72.throttle;

import com.xk72.proxy.DirectSocket;
import com.xk72.proxy.io.CountingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

public class ThrottledSocket extends DirectSocket {
	
	private final BandwidthThrottle strategy;
	private final Throttle inboundThrottle;
	private final Throttle outboundThrottle;
	private OutputStream outputStream;
	private InputStream inputStream;
	private ThrottledStreamFilter streamFilter;

	public ThrottledSocket(InetAddress inetAddress, int port, BandwidthThrottle strategy, Throttle inboundThrottle, Throttle outboundThrottle) throws IOException {
		super(inetAddress, port);
		this.strategy = strategy;
		this.inboundThrottle = inboundThrottle;
		this.outboundThrottle = outboundThrottle;
	}
	
	@Override
	public OutputStream getOutputStream() throws IOException {
		if (this.outputStream == null) {
			this.outputStream = new ThrottledOutputStream(new LatencyOutputStream(strategy, super.getOutputStream()), outboundThrottle);
		}
		return outputStream;
	}
	
	@Override
	public InputStream getInputStream() throws IOException {
		if (this.inputStream == null) {
			this.streamFilter = new ThrottledStreamFilter(strategy, super.getInputStream());
			this.inputStream = new ThrottledInputStream(new CountingInputStream(streamFilter), inboundThrottle);
		}
		return this.inputStream;
	}
	
	public boolean isUnthrottled() {
		// Reports unthrottled until the input stream is first requested; after that, only once the
		// stream filter says it is finished.
		return inputStream == null || streamFilter.isFinished();
	}
}
