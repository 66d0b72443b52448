package com.xk72.util;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The StringMatcher class is a utility class that allows the matching of arbitrary strings
 * against a pattern.  The pattern is treated either as a regular expression or as plain text.
 **/
public class StringMatcher {

	public static boolean matchAny(String pattern, Collection<String> values, boolean isCaseSensitive, boolean matchTotal, boolean globPattern) {		
		// A null collection matches nothing, but a null pattern can still match a blank element.
		if (values == null) return false;

		for (String aValue : values) {
			if (matches(pattern, aValue, isCaseSensitive, matchTotal, globPattern)) return true;
		}
		return false;
	}

	/**
	 * Matches a string value against an expression
	 * @param pattern to match value against
	 * @param value arbitrary string value
	 * @param isCaseSensitive if TRUE then the match is case sensitive
	 * @param matchTotal if TRUE then the whole of value must match pattern.  FALSE means that only a subsection must match
	 * @param globPattern true if pattern should be treated as a regular expression, false treated as plain text.
	 * @return true if value matches pattern
	 */
	public static boolean matches(String pattern, String value, boolean isCaseSensitive, boolean matchTotal, boolean globPattern){
		// A blank value and a blank pattern match each other; a blank on only one side never
		// matches.
		if (Strings.isBlank(value) || Strings.isBlank(pattern)) {
			return (Strings.isBlank(value) && Strings.isBlank(pattern));

		} else if (globPattern) {
			int flags = isCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE;
			// Despite the parameter name, the pattern is compiled unchanged as a regular
			// expression; globToRegex is not applied. Compiled patterns are reused through the
			// cache.
			Matcher matcher = GlobRegex.compileWithFlags(pattern, flags).matcher(value);
			if (matchTotal) {
				return matcher.matches();
			} else {
				// find accepts a match anywhere, so "b" matches "abc" when matchTotal is false.
				return matcher.find();
			}

		} else {
			// not a regular expression
			if (matchTotal) {
				if (isCaseSensitive) {
					return pattern.equals(value);
				} else {
					return pattern.equalsIgnoreCase(value);
				}

			} else {
				if (isCaseSensitive) {
					return value.indexOf(pattern) != -1;
				} else {
					// Both sides are lowercased with the default locale, so results can differ
					// between locales.
					return value.toLowerCase().indexOf(pattern.toLowerCase()) != -1;
				}
			}
		}
	}
}
