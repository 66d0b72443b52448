/*
 * Exposes the read side of a ThrottleSettings2 as ThrottleSettings, deriving every value from the
 * owner; the rate is taken from the owner's read backlog.
 */
package com.xk72.throttle;

class ReadThrottleStats implements ThrottleSettings {
    final ThrottleSettings2 owner;

    ReadThrottleStats(ThrottleSettings2 owner) {
        this.owner = owner;
    }

    @Override
    public int getTunnel() {
        return owner.queued();
    }

    @Override
    public int getBytesPerSecond() {
        return owner.bandwidth.consume(owner.readBacklog());
    }

    @Override
    public int getHalfCapacity() {
        return owner.limit() / 2;
    }

    @Override
    public int getThreshold() {
        return owner.capacity();
    }
}
