package com.xk72.net;

/**
 * A location made of protocol, host, port, path and query, used both as a concrete address and as
 * a pattern. A null part is a wildcard; in a pattern the host, port, path and query may hold the
 * glob characters * and ?.
 */
public class Location
{
	private String protocol;
	private String host;
	private String port;
	private String path;
	private String query;

	public Location()
	{
	}

	/**
	 * Parses a pattern written as [protocol://]host[:port][/path][?query].
	 */
	public Location(String pattern)
	{
		// A null pattern leaves every part null, so the location matches anything.
		parse(pattern);
	}

	public Location(Location location)
	{
		this(location.protocol, location.host, location.port, location.path, location.query);
	}

	public Location(String protocol, String host)
	{
		this(protocol, host, null, null, null);
	}

	public Location(String protocol, String host, int port)
	{
		this(protocol, host, portString(port), null, null);
	}

	public Location(String protocol, String host, int port, String path)
	{
		this(protocol, host, portString(port), path, null);
	}

	public Location(String protocol, String host, int port, String path, String query)
	{
		this(protocol, host, portString(port), path, query);
	}

	public Location(String protocol, String host, String port, String path, String query)
	{
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.path = path;
		this.query = query;
	}

	/**
	 * Parses a URL such as http://host:port/path?query; parts missing from the URL stay null.
	 * Returns null for a null or empty string.
	 */
	public static Location parseURL(String url)
	{
		// Whitespace alone also gives null. The text is trimmed here, but the pattern constructor
		// does not trim.
		if (url == null || url.trim().isEmpty())
		{
			return null;
		}
		Location location = new Location();
		location.parse(url.trim());
		return location;
	}

	/**
	 * A negative port (none given) becomes null, the wildcard.
	 */
	private static String portString(int port)
	{
		// Port 0 becomes "0"; only a negative port is the wildcard.
		return port < 0 ? null : Integer.toString(port);
	}

	private void parse(String pattern)
	{
		if (pattern == null)
		{
			return;
		}
		String rest = pattern;
		int i = rest.indexOf("://");
		if (i >= 0)
		{
			protocol = emptyToNull(rest.substring(0, i));
			rest = rest.substring(i + 3);
		}
		i = rest.indexOf('?');
		if (i >= 0)
		{
			// An empty query ("h?") stays "", unlike an empty protocol, host or port, which become
			// null.
			query = rest.substring(i + 1);
			rest = rest.substring(0, i);
		}
		i = rest.indexOf('/');
		if (i >= 0)
		{
			// The path keeps its leading slash.
			path = rest.substring(i);
			rest = rest.substring(0, i);
		}
		// a bracketed IPv6 address keeps its colons; the port follows the closing bracket
		int portSeparator;
		if (rest.startsWith("["))
		{
			int close = rest.indexOf(']');
			// "[::1]:80" gives host "[::1]" and port "80". Without a closing bracket no port is
			// split off, and all of the rest is the host.
			portSeparator = close >= 0 ? rest.indexOf(':', close) : -1;
		}
		else
		{
			portSeparator = rest.indexOf(':');
		}
		if (portSeparator >= 0)
		{
			port = emptyToNull(rest.substring(portSeparator + 1));
			rest = rest.substring(0, portSeparator);
		}
		host = emptyToNull(rest);
	}

	private static String emptyToNull(String s)
	{
		return s == null || s.isEmpty() ? null : s;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	/**
	 * The location written as protocol://host:port/path?query, leaving out the parts that are
	 * null; a null host is written as *.
	 */
	public String toCanoncialString()
	{
		StringBuilder buf = new StringBuilder();
		if (protocol != null)
		{
			buf.append(protocol).append("://");
		}
		// A null host and a host of "*" print the same, but equals still tells them apart.
		buf.append(host != null ? host : "*");
		if (port != null)
		{
			buf.append(':').append(port);
		}
		if (path != null)
		{
			buf.append(path);
		}
		if (query != null)
		{
			buf.append('?').append(query);
		}
		return buf.toString();
	}

	@Override
	public String toString()
	{
		return toCanoncialString();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof Location))
		{
			return false;
		}
		Location other = (Location) o;
		return equal(protocol, other.protocol) && equal(host, other.host) && equal(port, other.port)
				&& equal(path, other.path) && equal(query, other.query);
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode()
	{
		int result = 0;
		// Combines the same five parts that equals compares, so equal locations hash alike.
		for (String s : new String[] { protocol, host, port, path, query })
		{
			result = 31 * result + (s != null ? s.hashCode() : 0);
		}
		return result;
	}
}
