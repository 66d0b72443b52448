package com.xk72.dns;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves through the system resolver, ordering IPv4 and IPv6 addresses by preference.
 */
public class DnsResolver implements HostResolver
{
	/**
	 * Volatile so a change made on one thread is seen by lookups on others. false puts IPv4 first.
	 */
	private volatile boolean preferIPv6Addresses;

	public DnsResolver()
	{
	}

	public void setPreferIPv6Addresses(boolean preferIPv6Addresses)
	{
		this.preferIPv6Addresses = preferIPv6Addresses;
	}

	@Override
	public InetAddress resolve(String host) throws UnknownHostException
	{
		// Every lookup here throws rather than returning no addresses, so element 0 exists.
		return resolveAll(host)[0];
	}

	@Override
	public InetAddress[] resolveAll(String host) throws UnknownHostException
	{
		return order(lookup(host));
	}

	/**
	 * Looks the host up; subclasses use other sources. Each address carries the host name asked
	 * for, so getHostName never does a reverse lookup.
	 */
	protected InetAddress[] lookup(String host) throws UnknownHostException
	{
		InetAddress[] addresses = InetAddress.getAllByName(host);
		for (int i = 0; i < addresses.length; i++)
		{
			// Each address is rebuilt from its raw bytes under the name asked for, even when that
			// name is a literal.
			addresses[i] = InetAddress.getByAddress(host, addresses[i].getAddress());
		}
		return addresses;
	}

	/**
	 * Puts the preferred family first, keeping the order within each family.
	 */
	protected InetAddress[] order(InetAddress[] addresses)
	{
		List<InetAddress> preferred = new ArrayList<InetAddress>(addresses.length);
		List<InetAddress> others = new ArrayList<InetAddress>(addresses.length);
		for (InetAddress address : addresses)
		{
			// For example, with IPv4 preferred, [v6a, v4a, v6b, v4b] becomes [v4a, v4b, v6a, v6b].
			if ((address instanceof Inet6Address) == preferIPv6Addresses)
			{
				preferred.add(address);
			}
			else
			{
				others.add(address);
			}
		}
		preferred.addAll(others);
		return preferred.toArray(new InetAddress[0]);
	}
}
