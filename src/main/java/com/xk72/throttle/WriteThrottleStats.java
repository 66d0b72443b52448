/*
 * Exposes the write side of a ThrottleSettings2 as ThrottleSettings, deriving every value from the
 * owner; the rate is taken from the owner's write backlog.
 */
package com.xk72.throttle;

class WriteThrottleStats implements ThrottleSettings {
    final ThrottleSettings2 owner;

    WriteThrottleStats(ThrottleSettings2 owner) {
        this.owner = owner;
    }

    @Override
    public int getTunnel() {
        return owner.queued();
    }

    @Override
    public int getBytesPerSecond() {
        return owner.bandwidth.consume(owner.writeBacklog());
    }

    @Override
    public int getHalfCapacity() {
        return (owner.limit() / 2);
    }

    @Override
    public int getThreshold() {
        return owner.capacity();
    }
}
