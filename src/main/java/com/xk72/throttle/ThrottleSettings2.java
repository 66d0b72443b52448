package com.xk72.throttle;

/**
 * The simulated connection as a whole: bandwidth down and up (bytes per second, scaled by the
 * controller's current quality), latency (ms), reliability (percent) and MTU (bytes). The download
 * and upload views are what the stream throttles read.
 */
public class ThrottleSettings2 {

	final ThrottleController bandwidth;
	private final int downBytesPerSecond;
	private final int upBytesPerSecond;
	private final int latency;
	private final int reliability;
	private final int mtu;
	/**
	 * These views receive this before the constructor body assigns the fields, so they must read
	 * the values only when used.
	 */
	private final ThrottleSettings downloadSettings = new ReadThrottleStats(this);
	private final ThrottleSettings uploadSettings = new WriteThrottleStats(this);

	public ThrottleSettings2(ThrottleController controller, int downBytesPerSecond, int upBytesPerSecond, int latency, int reliability, int mtu) {
		this.bandwidth = controller;
		this.downBytesPerSecond = downBytesPerSecond;
		this.upBytesPerSecond = upBytesPerSecond;
		this.latency = latency;
		this.reliability = reliability;
		this.mtu = mtu;
	}

	/**
	 * The latency in milliseconds.
	 */
	public int getConnectionSettings() {
		return latency;
	}

	public ThrottleSettings getDownloadSettings() {
		return downloadSettings;
	}

	public ThrottleSettings getUploadSettings() {
		return uploadSettings;
	}

	/**
	 * Returns the reliability percent.
	 */
	int queued() {
		return reliability;
	}

	/**
	 * limit and capacity both return the MTU in bytes.
	 */
	int limit() {
		return mtu;
	}

	int capacity() {
		return mtu;
	}

	/**
	 * The configured download bytes per second, before the controller's quality scaling.
	 */
	int readBacklog() {
		return downBytesPerSecond;
	}

	int writeBacklog() {
		return upBytesPerSecond;
	}
}
