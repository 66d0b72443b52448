/*
 * Checks the escaped splitting, replacing and path-extension helpers of Strings against fixed
 * inputs.
 */
package com.xk72.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StringsTest {

	@Test
	void splitKeepsEscapedSeparators() {
		// The escaped comma stays in its field without the backslash, and the trailing separator
		// adds an empty field.
		assertArrayEquals(new String[] { "a,b", "c", "" }, Strings.splitEscaped("a\\,b,c,", ","));
	}

	@Test
	void replaceEveryOccurrenceOnlyOnce() {
		assertEquals("xbxb", Strings.replace("abab", "a", "x"));
		// Inserted text is not searched again, so this ends.
		assertEquals("aa", Strings.replace("a", "a", "aa"));
		assertEquals("X-X", Strings.replaceIgnoreCase("Ab-ab", "ab", "X"));
	}

	@Test
	void extensionsIgnoreDotsInDirectories() {
		assertEquals("", Strings.extension("dir.d/file"));
		assertEquals(".har", Strings.extension("dir.d/file.har"));
		assertEquals("dir.d/file", Strings.stripExtension("dir.d/file.har"));
		assertEquals("file.har", Strings.fileNameOf("C:\\dir\\file.har"));
	}
}
