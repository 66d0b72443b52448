package com.xk72.util;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

public class GlobRegex {
	
	private static final int bufferSize = 8096;
	/**
	 * Access-ordered cache of compiled patterns, shared by all threads and guarded by the
	 * synchronized wrapper.
	 */
	private static Map<PatternKey, Pattern> patternCache = Collections.synchronizedMap(new PatternCacheMap(1365, 0.75f, true));
	
	public static Pattern compile(String pattern) {
		return compileWithFlags(pattern, 0);
	}
	
	public static Pattern compileWithFlags(String pattern, int flags) {
		PatternKey key = new PatternKey(pattern, flags);
		// The get and put are separate locked calls, so two threads can both compile the same
		// pattern; the later put simply replaces the earlier equal result.
		Pattern aPattern = patternCache.get(key);
		
		if (aPattern == null) {
			aPattern = Pattern.compile(pattern, flags);
			patternCache.put(key, aPattern);
		}
		
		return aPattern;
	}

	/**
	 * Converts the glob style expression to a regular expression
	 */
	public static String globToRegex(String glob) {
		// Does not compile the result; pass it to compile to get a Pattern.
		return convertGlobChars(glob.toCharArray());
	}

	/**
	 * @param expression expression written using glob-style syntax
	 * @return the glob style expression converted to the equivalent regular expression
	 */
	private static String convertGlobChars(char[] expression) {
		// Inside brackets, * and ? are literal class members, and other regex meta characters are
		// left unescaped.
		int state_none = 0, state_inGroup = 1;
		int state = state_none;
		
		StringBuffer buff = new StringBuffer(2 * expression.length);
		for (int i = 0; i < expression.length; i++) {
			
			switch (expression[i]) {
				case '*' :
					if (state == state_inGroup) {
						buff.append('*');
					} else {
						buff.append(".*");
					}
					break;
					
				case '?' :
					if (state == state_inGroup) {
						buff.append('?');
					} else {
						buff.append('.');
					}
					break;
					
				case '[' :
					state = state_inGroup;
					
					buff.append(expression[i]);
					if (i + 1 >= expression.length) break;
					
					// A ! or ^ right after [ becomes ^, so [!abc] turns into [^abc]; a ] right
					// after [ is kept as a class member instead of closing it.
					switch (expression[i + 1]) {
						case '!' :
						case '^' :
							// Replace negation character with valid negation
							buff.append('^');
							i++;
							break;
							
						case ']' :
							// escape the ]
							buff.append(']');
							i++;
							break;
					}
					break;
					
				case ']' :
					// Any ] ends the group; brackets are not nested.
					state = state_none;
					buff.append(expression[i]);
					break;
					
				case '\\' :
					buff.append('\\');
					// A trailing backslash becomes an escaped backslash, so the regex does not end
					// with a dangling escape.
					if (i == expression.length - 1) {
						buff.append('\\');
					} else if (isGlobMetaChar(expression[i + 1])) {
						i++;
						buff.append(expression[i]);
					} else {
						// A backslash before an ordinary character is doubled, so \a matches a
						// backslash followed by a.
						buff.append('\\');
					}
					break;
					
				default :
					// Check to see if a regex meta char is present. If so,
					// we need to escape it.
					if ((state != state_inGroup) && isRegexMetaChar(expression[i])) {
						buff.append('\\');
					}
					buff.append(expression[i]);
					break;
			}
		}
		return buff.toString();
	}
	
	/**
	 * @return true if the char input is a meta-character in the regular expression syntax
	 */
	private static boolean isRegexMetaChar(final char ch) {
		return "'*?+[]()|^$.{}\\".indexOf(ch) >= 0;
	}
	
	/**
	 * @return true if the char input is a special character in the glob syntax
	 */
	private static boolean isGlobMetaChar(final char ch) {
		return "*?[]".indexOf(ch) >= 0;
	}
	
}
