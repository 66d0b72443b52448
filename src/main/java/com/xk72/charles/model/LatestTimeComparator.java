/*
 * Orders model nodes by latest time, earliest first. A node with no time sorts before any dated
 * one. Two nulls, or the same Date instance, compare equal, while equal but distinct Dates fall
 * through to compareTo.
 */
package com.xk72.charles.model;

import java.util.Comparator;
import java.util.Date;

class LatestTimeComparator implements Comparator {

    public int compareLatestTime(ModelNode obj1, ModelNode obj2) {
        Date update1 = obj1.getLatestTime();
        Date update2 = obj2.getLatestTime();
        if (update1 == update2) {
            return 0;
        }
        if (update1 == null) {
            return -1;
        }
        if (update2 == null) {
            return 1;
        }
        return update1.compareTo(update2);
    }
    
    @Override
    public int compare(Object object1, Object object2) {
        return compareLatestTime((ModelNode) object1, (ModelNode) object2);
    }

}
