/*
 * Static helpers that order SizedNodes by start time and treat a missing time as earlier than any
 * date. isBefore and isAfter are strict, so equal or both-null times give false for both.
 */
package com.xk72.charles.model;

import java.util.Date;

public class StartTimes {

    public static int compareStartTimes(final SizedNode node1, final SizedNode node2) {
        Date t1 = node1.getStartTime();
        Date t2 = node2.getStartTime();
        if (t1 == t2) {
            return 0;
        } else if (t1 == null) {
            return -1;
        } else if (t2 == null) {
            return 1;
        }
        return t1.compareTo(t2);
    }

    public static boolean isBefore(final SizedNode node1, final SizedNode node2) {
        return compareStartTimes(node1, node2) < 0;
    }

    public static boolean isAfter(final SizedNode node1, final SizedNode node2) {
        return compareStartTimes(node1, node2) > 0;
    }
}
