package com.xk72.throttle;

/**
 * A throttle provides flow control for throttled streams.
 */
public interface Throttle {

    /**
     * Receives a stats view such as ReadThrottleStats or WriteThrottleStats. The methods below
     * handle reservation, delay, activity and reset.
     */
    void attachStats(ThrottleSettings stats);

    /**
     * Reserves a read or write buffer size within the limit of the throttle.
     */
    int reserve(int size);

    /**
     * Applies the throttle's delay to a transfer of the specified number of bytes.
     */
    void delay(int size, long timeoutMS)
            throws ProxyAbortIOException;

    /**
     * The isClosed() method returns true if the throttle has been closed.
     */
    boolean isClosed();

    /**
     * The setActive() method turns the throttle on or off.
     */
    void setActive(boolean active);

    /**
     * The reset() method cancels the throttle's I/O activity.
     */
    void reset();

}
