package com.xk72.throttle;

/**
 * A BandwidthThrottle provides the details of the throttle itself, including the
 * delay to apply to throttled I/O operations.
 */
public interface BandwidthThrottle {

    /**
     * Sleeps for the delay and returns how long was slept.
     */
    long pause();

    void setEnabled(boolean enabled);

    /**
     * Sets the latency in milliseconds.
     */
    void setSettings(int value);

    /**
     * LatentExecutor adds this to the current time as milliseconds of delay; zero or less allows
     * immediate I/O.
     */
    long getAvailable();
}
