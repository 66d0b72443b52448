package com.xk72.charles.tools;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("serial")
class RefererCache extends LinkedHashMap<String, URL> {

    private static final int MAX_ENTRIES = 1024;

    final RefererEnhancementFilter filter;

    RefererCache(RefererEnhancementFilter filter) {
        this.filter = filter;
    }

    // drop the oldest entry once the map grows past its limit
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, URL> eldest) {
        // Bounds the map: after an insert leaves 1025 entries the eldest is dropped, keeping at
        // most 1024.
        return size() > MAX_ENTRIES;
    }

}
