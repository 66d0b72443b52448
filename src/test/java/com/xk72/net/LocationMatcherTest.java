package com.xk72.net;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.xk72.charles.lib.DefaultLocationMatch;

/**
 * The location rules that SSL locations, bypass lists, throttled hosts, DNS and interruptions are
 * matched with.
 */
class LocationMatcherTest {

	private static boolean matches(String pattern, Location location) {
		return matches(new Location(pattern), location);
	}

	private static boolean matches(Location pattern, Location location) {
		return LocationMatcher.matches(location, List.of(new DefaultLocationMatch(pattern)));
	}

	@Test
	void hostGlobsIgnoreCase() {
		assertTrue(matches("*.example.com", new Location("http", "www.Example.COM", 80)));
		assertTrue(matches("*.example.com", new Location("http", "a.b.example.com", 80)));
		assertFalse(matches("*.example.com", new Location("http", "example.com.evil", 80)));
		assertTrue(matches(new Location(null, "h?st"), new Location("http", "host", 80)));
		assertFalse(matches(new Location(null, "h?st"), new Location("http", "hoost", 80)));
		assertFalse(matches("a.b", new Location("http", "axb", 80)));
	}

	@Test
	void portsMatchWholeOrByGlob() {
		assertTrue(matches("host:8080", new Location("http", "host", 8080)));
		assertFalse(matches("host:80", new Location("http", "host", 8080)));
		assertTrue(matches("host:80*", new Location("http", "host", 8080)));
		assertTrue(matches("host", new Location("http", "host", 8080)));
		assertFalse(matches("https://host", new Location("http", "host", 8080)));
	}

	@Test
	void pathsAndQueriesAreCaseSensitiveGlobs() {
		assertTrue(matches("host/api/*", new Location("http", "host", 80, "/api/v1/items")));
		assertFalse(matches("host/api/*", new Location("http", "host", 80, "/API/v1")));
		assertFalse(matches("host/api/*", new Location("http", "host", 80, "/other")));
		assertTrue(matches(new Location(null, "host", null, "/a?c", null), new Location("http", "host", 80, "/abc", "x=1")));
		assertTrue(matches("host/search?q=*", new Location("http", "host", 80, "/search", "q=cats")));
		assertFalse(matches("host/search?q=*", new Location("http", "host", 80, "/search", "page=2")));
	}

	@Test
	void disabledRulesAndHostOnlyMatching() {
		DefaultLocationMatch off = new DefaultLocationMatch(new Location("host/x"));
		off.setEnabled(false);
		DefaultLocationMatch on = new DefaultLocationMatch(new Location("host/y"));
		Location y = new Location("http", "host", 80, "/y");
		assertSame(on, LocationMatcher.findMatch(y, List.of(off, on)));
		assertFalse(LocationMatcher.matches(new Location("http", "host", 80, "/x"), List.of(off)));
		assertTrue(LocationMatcher.matches(new Location("http", "host", 80, "/x"), List.of(off), false, false));
		assertTrue(LocationMatcher.matches(new Location("http", "host", 80, "/z"), List.of(on), true, true));
		assertFalse(LocationMatcher.matches(new Location("http", "host", 80, "/z"), List.of(on)));
	}
}
