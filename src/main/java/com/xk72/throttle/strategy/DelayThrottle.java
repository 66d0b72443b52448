/*
 * While enabled, each pause sleeps for half the configured delay, and getAvailable reports that
 * same half.
 */
package com.xk72.throttle.strategy;

import com.xk72.throttle.BandwidthThrottle;

public class DelayThrottle implements BandwidthThrottle {

	protected volatile boolean enabled;
	protected volatile int delayMillis; 
	
	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	@Override
	public void setSettings(int delayMillis) {
		this.delayMillis = delayMillis;
	}
	
	@Override
	public long pause() {
		if (enabled) {
			// Integer division means a delay of 1 gives 0, so pause does not sleep and returns 0.
			long halfDelay = delayMillis / 2;
			if (halfDelay > 0) {
				try {
					Thread.sleep(halfDelay);
				}
				catch (InterruptedException ie) {
				}
				return halfDelay;
			}
		}
		return 0L;
	}

	@Override
	public long getAvailable() {
		if (enabled) {
			return delayMillis / 2;
		}
		return 0L;
	}
}
