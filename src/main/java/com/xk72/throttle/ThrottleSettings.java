package com.xk72.throttle;

/**
 * Provides status information on a throttle's queue, rate and capacity.
 */
public interface ThrottleSettings {
    int getQueued();

    int getRate();

    /**
     * Both stats views return half of limit() here, not half of getCapacity().
     */
    int getHalfCapacity();

    int getCapacity();
}
