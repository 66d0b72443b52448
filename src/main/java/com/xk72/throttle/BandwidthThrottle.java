package com.xk72.throttle;

/**
 * A BandwidthThrottle provides the details of the throttle itself, including the
 * delay to apply to throttled I/O operations.
 */
public interface BandwidthThrottle {

    long getDelay();

    void setEnabled(boolean enabled);

    void consume(int value);

    /**
     * LatentExecutor adds this to the current time as milliseconds of delay; zero or less allows
     * immediate I/O.
     */
    long getAvailable();
}
