package com.xk72.throttle;

/**
 * A throttle provides flow control for throttled streams.
 */
public interface Throttle {

    /**
     * Receives a stats view such as ReadThrottleStats or WriteThrottleStats. The methods below
     * handle reservation, delay, activity and reset.
     */
    void setSettings(ThrottleSettings stats);

    /**
     * Reserves a read or write buffer size within the limit of the throttle.
     */
    int acquire(int size);

    /**
     * Applies the throttle's delay to a transfer of the specified number of bytes.
     */
    void pace(int size, long startTimeMillis)
            throws ProxyAbortIOException;

    /**
     * The isRunning() method returns true while the throttle is on.
     */
    boolean isRunning();

    /**
     * The setEnabled() method turns the throttle on or off.
     */
    void setEnabled(boolean active);

    /**
     * The stop() method cancels the throttle's I/O activity.
     */
    void stop();

}
