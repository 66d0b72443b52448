/*
 * Immutable span holding start, end and duration, ordered by start alone, so two ranges with equal
 * starts compare equal whatever their ends or durations.
 */
package com.xk72.charles.model;

public class TimeRange implements Comparable {
    public final long start;
    public final long end;
    public final long duration;

    public TimeRange(long start, long end, long duration) {
        this.start = start;
        this.end = end;
        this.duration = duration;
    }

    public int compareStart(TimeRange other) {
        return Long.compare(start, other.start);
    }

    @Override
    public int compareTo(Object o) {
        return compareStart((TimeRange) o);
    }
}
