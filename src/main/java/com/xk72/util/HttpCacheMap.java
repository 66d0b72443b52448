package com.xk72.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * With accessOrder true this evicts the least recently used entry; with false, the oldest
 * inserted.
 */
class HttpCacheMap extends LinkedHashMap {
	private static final long serialVersionUID = 1;
	final HttpCache owner;
	final int cacheLimit;
	
	HttpCacheMap(HttpCache cache, int initialCapacity, float loadFactor, boolean accessOrder, int cacheLimit) {
		super(initialCapacity, loadFactor, accessOrder);
		this.owner = cache;
		this.cacheLimit = cacheLimit;
	}
	
	/**
	 * The LinkedHashMap class can cull the eldest ordered entry whenever the cache limit is breached.
	 * We insure the cache doesn't get any larger than cacheLimit.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected boolean removeEldestEntry(Map.Entry arg0) {
		// Evaluated after each insert, so the size never stays above cacheLimit; for a limit of
		// 100, the 101st put drops the eldest.
		return size() > cacheLimit;
	}
	
}
