/*
 * Limits each acquire to the threshold minus 52; thresholds from 1 to 52 give 1, and zero or less
 * gives no limit.
 */
package com.xk72.throttle.strategy;

import com.xk72.throttle.ThrottleSettings;

/**
 * Throttling is applied using a bandwidth threshold.
 */
public class ThresholdThrottle extends BaseThrottle {

	@Override
	public int chunkFor(ThrottleSettings settings) {
		int threshold = settings.getThreshold();
		if (threshold > 52) {
			return threshold - 52;
		} else {
			return threshold > 0 ? 1 : Integer.MAX_VALUE;
		}
	}

}
