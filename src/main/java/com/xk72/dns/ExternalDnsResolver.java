package com.xk72.dns;

import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.net.LocationRule;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Resolves through a given DNS server (a dns://host[:port] URL) using the JDK's DNS naming
 * provider. When a list of locations is given only the hosts matching it are resolved there; the
 * rest go to the system resolver. Answers are cached for the ttl, failures for the negative ttl
 * (both in seconds).
 */
public class ExternalDnsResolver extends DnsResolver
{
	private static final Logger LOGGER = Logger.getLogger(ExternalDnsResolver.class.getName());

	/**
	 * Matches dotted digits, or hex digits, dots and colons that include at least one colon,
	 * optionally in brackets. Such hosts never reach the DNS server.
	 */
	private static final Pattern IP_LITERAL = Pattern.compile("^([0-9.]+|\\[?[0-9a-fA-F:.]*:[0-9a-fA-F:.]*\\]?)$");
	private static final int MAX_CNAME_CHAIN = 8;

	private final String url;
	private final List<? extends LocationRule> locations;
	private final Map<String, CacheEntry> cache = new HashMap<String, CacheEntry>();
	private int ttl = 30;
	private int negativeTtl = 10;

	public ExternalDnsResolver(String url, List<? extends LocationRule> locations)
	{
		this.url = url;
		this.locations = locations;
	}

	public void setTtl(int ttl)
	{
		this.ttl = ttl;
	}

	public void setNegativeTtl(int negativeTtl)
	{
		this.negativeTtl = negativeTtl;
	}

	@Override
	protected InetAddress[] lookup(String host) throws UnknownHostException
	{
		// IP literals and hosts outside the given locations go to the system resolver and are
		// never cached. A null location list sends every other name to the DNS server.
		if (IP_LITERAL.matcher(host).matches() || (locations != null && !LocationMatcher.matches(new Location(null, host), locations)))
		{
			return super.lookup(host);
		}

		// Cache keys are lower-cased because DNS names are case-insensitive.
		String key = host.toLowerCase();
		CacheEntry entry;
		synchronized (cache)
		{
			entry = cache.get(key);
			// Expired entries are removed only when they are read.
			if (entry != null && entry.expires < System.currentTimeMillis())
			{
				cache.remove(key);
				entry = null;
			}
		}
		// The query runs outside the lock, so two threads that miss at the same time both query,
		// and the later put wins.
		if (entry == null)
		{
			InetAddress[] addresses = query(host);
			// 1000L keeps the product a long. For example, ttl 30 keeps an answer 30000 ms, and an
			// empty answer is kept negativeTtl seconds, 10 by default.
			entry = new CacheEntry(addresses, System.currentTimeMillis() + 1000L * (addresses.length > 0 ? ttl : negativeTtl));
			synchronized (cache)
			{
				cache.put(key, entry);
			}
		}
		// A cached empty answer throws again without a new query until it expires.
		if (entry.addresses.length == 0)
		{
			throw new UnknownHostException(host);
		}
		return entry.addresses;
	}

	private InetAddress[] query(String host) throws UnknownHostException
	{
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
		env.put("java.naming.provider.url", url);
		List<InetAddress> result = new ArrayList<InetAddress>();
		try
		{
			DirContext context = new InitialDirContext(env);
			try
			{
				// one query per record type, as a query for several types is sent as type ANY
				String name = host;
				// Follows at most MAX_CNAME_CHAIN names. It stops at the first name with any A or
				// AAAA record, or when no CNAME is found, which leaves an empty result.
				for (int i = 0; i < MAX_CNAME_CHAIN && name != null && result.isEmpty(); i++)
				{
					// Addresses are labelled with the host asked for, not with the CNAME target.
					addAddresses(host, context.getAttributes(name, new String[] { "A" }).get("A"), result);
					addAddresses(host, context.getAttributes(name, new String[] { "AAAA" }).get("AAAA"), result);
					if (result.isEmpty())
					{
						Attribute cname = context.getAttributes(name, new String[] { "CNAME" }).get("CNAME");
						name = cname != null && cname.size() > 0 ? String.valueOf(cname.get(0)) : null;
					}
				}
			}
			finally
			{
				context.close();
			}
		}
		catch (javax.naming.NameNotFoundException ex)
		{
			// no such host: an empty answer
		}
		catch (NamingException ex)
		{
			// Other naming errors are not cached, because the exception leaves lookup before the
			// put.
			LOGGER.log(Level.FINE, "DNS lookup of " + host + " via " + url + " failed: " + ex, ex);
			UnknownHostException uhe = new UnknownHostException(host + ": " + ex.getMessage());
			uhe.initCause(ex);
			throw uhe;
		}
		return result.toArray(new InetAddress[0]);
	}

	private static void addAddresses(String host, Attribute attribute, List<InetAddress> result) throws NamingException, UnknownHostException
	{
		if (attribute == null)
		{
			return;
		}
		NamingEnumeration<?> values = attribute.getAll();
		while (values.hasMore())
		{
			// Record values are address literals, so getByName parses them without a lookup.
			InetAddress address = InetAddress.getByName(String.valueOf(values.next()));
			result.add(InetAddress.getByAddress(host, address.getAddress()));
		}
	}

	private static class CacheEntry
	{
		final InetAddress[] addresses;
		final long expires;

		CacheEntry(InetAddress[] addresses, long expires)
		{
			this.addresses = addresses;
			this.expires = expires;
		}
	}
}
