/*
 * Checks two caches: one bounded by entry count that evicts the least recently used key, and a map
 * whose entries may carry a time to live.
 */
package com.xk72.cache;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CacheTest {

	@Test
	void lruEvictsLeastRecentlyUsed() {
		BoundedLruCache<String, Integer> cache = new BoundedLruCache<>(2);
		cache.put("a", 1);
		cache.put("b", 2);
		assertEquals(1, cache.get("a"));
		// Reading a made it most recent, so adding c over capacity 2 evicts b instead.
		cache.put("c", 3);
		assertTrue(cache.containsKey("a"));
		assertFalse(cache.containsKey("b"));
		assertEquals(2, cache.size());
	}

	@Test
	void expiringEntriesVanishAfterTheirTtl() {
		ExpiringMapCache<String, String> cache = new ExpiringMapCache<>();
		cache.put("forever", "x");
		cache.put("gone", "y", 0);
		assertEquals("x", cache.get("forever"));
		assertNull(cache.get("gone"));
		assertFalse(cache.keys().contains("gone"));
	}
}
