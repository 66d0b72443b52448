package com.xk72.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches locations against location patterns. A pattern part that is null or "*" matches
 * anything; the host, port, path and query of a pattern are globs where * matches any run of
 * characters and ? one character. Protocol and host compare without case. A part that is null in
 * the location being tested is not compared.
 */
public class LocationMatcher
{
	/**
	 * Only static methods; not instantiated.
	 */
	private LocationMatcher()
	{
	}

	/**
	 * Whether any enabled rule matches the location.
	 */
	public static boolean matches(Location location, Collection<? extends LocationRule> rules)
	{
		return matches(location, rules, true, false);
	}

	/**
	 * Whether any rule matches the location; disabled rules count unless enabledOnly, and only
	 * protocol, host and port are compared when hostOnly.
	 */
	public static boolean matches(Location location, Collection<? extends LocationRule> rules, boolean enabledOnly, boolean hostOnly)
	{
		return find(location, rules, enabledOnly, hostOnly, null) != null;
	}

	/**
	 * The first enabled rule that matches the location, or null.
	 */
	public static <T extends LocationRule> T findMatch(Location location, Collection<T> rules)
	{
		return findMatch(location, rules, true);
	}

	/**
	 * The first rule that matches the location, or null; disabled rules count unless enabledOnly.
	 */
	public static <T extends LocationRule> T findMatch(Location location, Collection<T> rules, boolean enabledOnly)
	{
		return find(location, rules, enabledOnly, false, null);
	}

	/**
	 * Every enabled rule that matches the location, in list order.
	 */
	public static <T extends LocationRule> List<T> findMatching(Location location, Collection<T> rules)
	{
		List<T> result = new ArrayList<T>();
		if (rules != null)
		{
			for (T rule : rules)
			{
				// The result is never null. A null rules collection or null location gives an
				// empty list.
				if (rule != null && rule.isEnabled() && matchesPattern(rule.getLocation(), location, false))
				{
					result.add(rule);
				}
			}
		}
		return result;
	}

	/**
	 * The first rule that matches the location and is accepted by the filter, or null.
	 */
	public static <T extends LocationRule> T findCategory(Location location, Collection<T> rules, boolean enabledOnly, Predicate<? super T> filter)
	{
		return find(location, rules, enabledOnly, false, filter);
	}

	private static <T extends LocationRule> T find(Location location, Collection<? extends T> rules, boolean enabledOnly, boolean hostOnly, Predicate<? super T> filter)
	{
		if (rules == null || location == null)
		{
			return null;
		}
		for (T rule : rules)
		{
			// Null rules are skipped. The first match in iteration order wins, so the order of the
			// collection decides which rule is returned.
			if (rule == null || (enabledOnly && !rule.isEnabled()))
			{
				continue;
			}
			// The filter is tested only on rules whose pattern already matches.
			if (matchesPattern(rule.getLocation(), location, hostOnly) && (filter == null || filter.test(rule)))
			{
				return rule;
			}
		}
		return null;
	}

	/**
	 * Whether the location matches the pattern; a null pattern matches nothing.
	 */
	private static boolean matchesPattern(Location pattern, Location location, boolean hostOnly)
	{
		if (pattern == null || location == null)
		{
			return false;
		}
		if (!matchesPart(pattern.getProtocol(), location.getProtocol(), false))
		{
			return false;
		}
		if (!matchesPart(pattern.getHost(), location.getHost(), false))
		{
			return false;
		}
		if (!matchesPart(pattern.getPort(), location.getPort(), true))
		{
			return false;
		}
		// With hostOnly, path and query are not compared at all.
		if (hostOnly)
		{
			return true;
		}
		return matchesPart(pattern.getPath(), location.getPath(), true)
				&& matchesPart(pattern.getQuery(), location.getQuery(), true);
	}

	private static boolean matchesPart(String pattern, String value, boolean caseSensitive)
	{
		// A part the location lacks matches any pattern part, so a location with only a host
		// matches patterns that name a path.
		if (pattern == null || pattern.equals("*") || value == null)
		{
			return true;
		}
		// A part without glob characters is compared directly, with no regex compiled.
		if (pattern.indexOf('*') < 0 && pattern.indexOf('?') < 0)
		{
			return caseSensitive ? pattern.equals(value) : pattern.equalsIgnoreCase(value);
		}
		// A new regex is compiled on each call.
		return compileGlob(pattern, caseSensitive).matcher(value).matches();
	}

	/**
	 * A regex for the glob, where only * and ? are special.
	 */
	private static String globToRegex(String glob)
	{
		StringBuilder buf = new StringBuilder();
		int start = 0;
		for (int i = 0; i < glob.length(); i++)
		{
			char c = glob.charAt(i);
			if (c == '*' || c == '?')
			{
				if (i > start)
				{
					// Literal runs are quoted, so regex metacharacters such as '.' match only
					// themselves. "*.a.b" becomes ".*\Q.a.b\E".
					buf.append(Pattern.quote(glob.substring(start, i)));
				}
				buf.append(c == '*' ? ".*" : ".");
				start = i + 1;
			}
		}
		if (start < glob.length())
		{
			buf.append(Pattern.quote(glob.substring(start)));
		}
		return buf.toString();
	}

	private static Pattern compileGlob(String glob, boolean caseSensitive)
	{
		return Pattern.compile(globToRegex(glob), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
	}

	/**
	 * A pattern matching the canonical strings (Location.toCanoncialString) of the locations that
	 * this location matches.
	 */
	public static Pattern forLocation(Location location)
	{
		StringBuilder buf = new StringBuilder();
		// The protocol is quoted literally, not globbed. Because "://" always follows, a canonical
		// string without a protocol does not match.
		buf.append(location.getProtocol() == null || location.getProtocol().equals("*") ? "(?i:[a-z0-9+.\\-]+)" : "(?i:" + Pattern.quote(location.getProtocol()) + ")");
		buf.append(Pattern.quote("://"));
		// A wildcard host here cannot contain '/', ':' or '?', so the port, path and query stay
		// separate.
		buf.append(location.getHost() == null || location.getHost().equals("*") ? "[^/:?]*" : "(?i:" + globToRegex(location.getHost()) + ")");
		// A wildcard port may be absent. A given port must be present and is globbed.
		buf.append(location.getPort() == null || location.getPort().equals("*") ? "(:[0-9]+)?" : ":" + globToRegex(location.getPort()));
		buf.append(location.getPath() == null ? "(/[^?]*)?" : globToRegex(location.getPath()));
		// With no query in the location, any query or none matches. Path and query compare with
		// case, host and protocol without.
		buf.append(location.getQuery() == null ? "(\\?.*)?" : "\\?" + globToRegex(location.getQuery()));
		return Pattern.compile(buf.toString());
	}

	/**
	 * The part of the location's path before its first wildcard; the whole path when it has none,
	 * and "/" when the location has no path.
	 */
	public static String pathPrefix(Location location)
	{
		String path = location.getPath();
		if (path == null)
		{
			return "/";
		}
		int i = firstWildcard(path);
		return i < 0 ? path : path.substring(0, i);
	}

	private static int firstWildcard(String s)
	{
		int star = s.indexOf('*');
		int question = s.indexOf('?');
		if (star < 0)
		{
			return question;
		}
		if (question < 0)
		{
			return star;
		}
		return Math.min(star, question);
	}

	/**
	 * A pattern for the location's path, whose group 1 captures what follows the path prefix.
	 */
	public static Pattern pathPattern(Location location)
	{
		return pathPattern(location, true);
	}

	private static Pattern pathPattern(Location location, boolean caseSensitive)
	{
		String path = location.getPath();
		if (path == null)
		{
			path = "/*";
		}
		String prefix = pathPrefix(location);
		String regex = Pattern.quote(prefix) + "(" + globToRegex(path.substring(prefix.length())) + ")";
		return Pattern.compile(regex, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
	}

	/**
	 * What the path has beyond the location's path prefix, when the path pattern matches it;
	 * otherwise null.
	 */
	public static String remainingPath(Location location, Pattern pathPattern, String path)
	{
		if (path == null)
		{
			return null;
		}
		Matcher matcher = pathPattern.matcher(path);
		if (matcher.matches())
		{
			// Group 1 exists for patterns made by pathPattern. A pattern passed in from elsewhere
			// needs a group 1 as well.
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * The path relative to the location's path prefix, or null when the path does not match.
	 */
	public static String getRelativePath(Location location, boolean caseSensitive, String path)
	{
		return remainingPath(location, pathPattern(location, caseSensitive), path);
	}

	/**
	 * Places a path below the location's path prefix.
	 */
	public static String mapPath(Location location, String path)
	{
		return mapPathWithPrefix(location, pathPrefix(location), path);
	}

	/**
	 * Places a path below the given prefix, joining them with a single slash; a location without
	 * a path leaves the path unchanged.
	 */
	public static String mapPathWithPrefix(Location location, String prefix, String path)
	{
		if (location.getPath() == null || prefix == null)
		{
			return path;
		}
		if (path == null || path.isEmpty())
		{
			return prefix;
		}
		// Exactly one slash joins the prefix and the path: "/api/" with "/x" and "/api" with "x"
		// both give "/api/x".
		if (prefix.endsWith("/") && path.startsWith("/"))
		{
			return prefix + path.substring(1);
		}
		if (!prefix.endsWith("/") && !path.startsWith("/"))
		{
			return prefix + "/" + path;
		}
		return prefix + path;
	}
}
