/*
 * Implements both throttle interfaces without limiting anything: acquire grants every byte
 * requested, pace and pause never wait, and isRunning is false.
 */
package com.xk72.throttle.strategy;

import com.xk72.throttle.BandwidthThrottle;
import com.xk72.throttle.ThrottleSettings;
import com.xk72.throttle.Throttle;

public class NullThrottle implements BandwidthThrottle, Throttle {

	@Override
	public void setSettings(ThrottleSettings settings) {
	}
	
	@Override
	public int acquire(int bytes) {
		return bytes;
	}

	@Override
	public boolean isRunning() {
		return false;
	}

	@Override
	public void pace(int bytes, long startTimeMillis) {}

	@Override
	public void stop() {}

	@Override
	public void setEnabled(boolean enabled) {}

	@Override
	public long pause() {
		return 0L;
	}

	@Override
	public long getAvailable() {
		return 0L;
	}

	@Override
	public void setSettings(int millis) {}
}
