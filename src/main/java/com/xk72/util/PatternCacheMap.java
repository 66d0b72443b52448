package com.xk72.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The compiled glob patterns, least recently used dropped first once there are more than the
 * capacity the map was sized for (at its load factor).
 */
class PatternCacheMap extends LinkedHashMap<PatternKey, Pattern> {
    private static final long serialVersionUID = 1;
    private final int cacheLimit;

    PatternCacheMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
        // The limit is the capacity times the load factor, truncated: 100 at 0.75 gives 75, so the
        // table never needs to grow.
        this.cacheLimit = (int) (initialCapacity * loadFactor);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<PatternKey, Pattern> eldest) {
        // Checked after each insertion, and at most the single eldest entry is removed each time.
        return size() > cacheLimit;
    }
}
