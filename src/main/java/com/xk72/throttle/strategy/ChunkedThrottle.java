package com.xk72.throttle.strategy;

import com.xk72.throttle.ThrottleSettings;

/**
 * Throttling is applied by reading data in chunks.
 */
public class ChunkedThrottle extends BaseThrottle {

	private static final int DIVISOR = 10;

	@Override
	public int chunkFor(ThrottleSettings settings) {
		// Caps a single acquire at a tenth of a second of bandwidth; e.g. 10000 B/s gives 1000.
		return settings.getBytesPerSecond() / DIVISOR;
	}
}
