package com.xk72.charles.model;

import java.util.Date;

/**
 * Durations and rates worked out from a transaction's times; each returns the given default when
 * a time it needs wasn't recorded.
 */
public class ModelUtils {

    /**
     * From start to end.
     */
    public static Long computeTotalDuration(Transaction t, Long def) {
        return between(t.getStartTime(), t.getEndTime(), def);
    }

    /**
     * Sending the request: from its first to its last byte.
     */
    public static Long computeRequestDuration(Transaction t, Long def) {
        return between(t.getRequestBeginTime(), t.getRequestCompleteTime(), def);
    }

    /**
     * Receiving the response: from its first byte to the end.
     */
    public static Long computeResponseDuration(Transaction t, Long def) {
        return between(t.getResponseBeginTime(), t.getEndTime(), def);
    }

    /**
     * Latency: from the request being sent to the response beginning.
     */
    public static Long computeWaitDuration(Transaction t, Long def) {
        return between(t.getRequestCompleteTime(), t.getResponseBeginTime(), def);
    }

    /**
     * Bytes per second over the whole transaction.
     */
    public static Double computeTotalRate(Transaction t, Double def) {
        // Durations are asked for with a null default, so a missing time falls through to this
        // method's default.
        return rate(t.getTotalSize(), computeTotalDuration(t, null), def);
    }

    public static Double computeRequestRate(Transaction t, Double def) {
        return rate(t.getTotalRequestSize(), computeRequestDuration(t, null), def);
    }

    public static Double computeResponseRate(Transaction t, Double def) {
        return rate(t.getTotalResponseSize(), computeResponseDuration(t, null), def);
    }

    /**
     * The end time, or now while the response is still arriving.
     */
    public static Date getResponseEndTime(Transaction t) {
        // A fresh now on each call, so the end of an unfinished response keeps moving.
        return t.getEndTime() != null ? t.getEndTime() : new Date();
    }

    /**
     * There is no order check: a to before from gives a negative duration.
     */
    private static Long between(Date from, Date to, Long def) {
        if (from == null || to == null) {
            return def;
        }
        return to.getTime() - from.getTime();
    }

    private static Double rate(long bytes, Long millis, Double def) {
        // A zero or negative time gives the default instead of dividing by zero or giving a
        // negative rate. Example: 2048 bytes in 500 ms is 4096.0 bytes per second.
        if (millis == null || millis <= 0) {
            return def;
        }
        return bytes * 1000.0 / millis;
    }
}
