package com.xk72.throttle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.beans.PropertyChangeSupport;

import org.junit.jupiter.api.Test;

import com.xk72.proxy.routing.StreamThrottle;

/**
 * The per-direction throttle that ThrottledProxy puts on each stream, with the settings that
 * ProxyManager.applyThrottling makes.
 */
class StreamThrottleTest {

	/**
	 * The same rate is given for both directions, but only the download settings reach the
	 * throttle.
	 */
	private static StreamThrottle throttle(int downBytesPerSecond, int reliability) {
		ThrottleSettings2 settings = new ThrottleSettings2(new ThrottleController(new PropertyChangeSupport(StreamThrottleTest.class)),
				downBytesPerSecond, downBytesPerSecond, 0, reliability, 1500);
		StreamThrottle throttle = new StreamThrottle();
		throttle.setSettings(settings.getDownloadSettings());
		throttle.setEnabled(true);
		return throttle;
	}

	@Test
	void extremeBandwidthsNeitherFailNorBlock() throws Exception {
		StreamThrottle fast = throttle(100_000_000, 100);
		StreamThrottle none = throttle(0, 100);
		try {
			// a large read at a bandwidth so high that it takes under a millisecond
			fast.pace(4096, System.currentTimeMillis());
			// a bandwidth rounded down to 0 bytes per second
			assertEquals(4096, none.acquire(4096));
			none.pace(4096, System.currentTimeMillis());
		} finally {
			// Stopped in finally so a failed assertion still stops both throttles.
			fast.stop();
			none.stop();
		}
	}

	@Test
	void unreliableConnectionAbortsTransfers() {
		// Reliability 0 must make every paced transfer fail, so even the first 1 KB read aborts.
		StreamThrottle throttle = throttle(1_000_000, 0);
		try {
			assertThrows(ProxyAbortIOException.class, () -> throttle.pace(1024, System.currentTimeMillis()));
		} finally {
			throttle.stop();
		}
	}
}
