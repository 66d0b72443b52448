/*
 * Sort orders offered for model nodes, each pairing a display name with a comparator over
 * ModelNode. Every option except STRING and START_TIME wraps its comparator in ReversedComparator,
 * and getComparator returns the same shared instance on every call.
 */
package com.xk72.charles.model;

import java.util.Comparator;

public enum ModelNodeComparator {

    STRING("Name", HostNameComparator.INSTANCE),
    START_TIME("Start Time", new EarliestStartTimeComparator()),
    END_TIME("End Time", new ReversedComparator(new LatestTimeComparator())),
    REQUEST_SIZE("Request Size", new ReversedComparator(new RequestSizeComparator())),
    RESPONSE_SIZE("Response Size", new ReversedComparator(new ResponseSizeComparator())),
    SIZE("Size", new ReversedComparator(new TotalSizeComparator())),
    DURATION("Duration", new ReversedComparator(new DurationComparator()));

    private final String name;
    private final Comparator<ModelNode> comparator;

    ModelNodeComparator(String name, Comparator<ModelNode> comparator) {
        this.name = name;
        this.comparator = comparator;
    }

    public String getName() {
        return name;
    }

    public Comparator<ModelNode> getComparator() {
        return comparator;
    }
}
