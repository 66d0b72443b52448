package com.xk72.throttle;

/**
 * Provides status information on a throttle's queue, rate and capacity.
 */
public interface ThrottleSettings {
    /**
     * Percentage of transfers that get through; below 100 a transfer may be dropped.
     */
    int getTunnel();

    int getBytesPerSecond();

    /**
     * Both stats views return half of limit() here, not half of getCapacity().
     */
    int getHalfCapacity();

    /**
     * The packet size (MTU) in bytes.
     */
    int getThreshold();
}
