/*
 * Wraps a long size as an immutable, comparable value so that size columns sort numerically.
 * Equality, ordering and hash all follow the same long.
 */
package com.xk72.charles.gui.session.tables;

public class SizeValue implements Comparable {
    private final long size;

    public SizeValue(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public int compareToSize(SizeValue v2) {
        if (this.size < v2.size)
            return -1;
        if (this.size > v2.size)
            return 1;
        return 0;
    }

    public boolean equals(Object obj) {
        return obj.getClass() == getClass() && ((SizeValue) obj).size == size;
    }

    public int hashCode() {
        // Folds the high 32 bits into the low ones, the same formula Long.hashCode uses.
        return (int) (size ^ (size >>> 32));
    }

    public String toString() {
        return String.valueOf(size);
    }

    public int compareTo(Object o2) {
        return compareToSize((com.xk72.charles.gui.session.tables.SizeValue) o2);
    }
}
