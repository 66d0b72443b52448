package com.xk72.charles.sort;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An address of this machine together with the network interface that carries it.
 */
public class LocalAddress {

	private final InetAddress inetAddress;
	private final NetworkInterface networkInterface;

	public LocalAddress(InetAddress inetAddress, NetworkInterface networkInterface) {
		this.inetAddress = inetAddress;
		this.networkInterface = networkInterface;
	}

	/**
	 * The addresses of the interfaces that are up, leaving out loopback and link local addresses.
	 */
	public static List<LocalAddress> listAll() throws SocketException {
		final List<LocalAddress> result = new ArrayList<>();
		// Interfaces that are down are skipped. The result follows enumeration order and may be
		// empty.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!ni.isUp()) {
				continue;
			}
			for (InetAddress address : Collections.list(ni.getInetAddresses())) {
				if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
					result.add(new LocalAddress(address, ni));
				}
			}
		}
		return result;
	}

	/**
	 * The address others most likely reach this machine at: an IPv4 address, preferring a
	 * site-local one, sorted as the address list is; null if there is none.
	 */
	public static LocalAddress findPrimary() throws SocketException {
		final List<LocalAddress> addresses = listAll();
		// Sorting first makes the choice follow the comparator's order rather than enumeration
		// order.
		Collections.sort(addresses, new AddressNameComparator());
		LocalAddress first = null;
		for (LocalAddress address : addresses) {
			// IPv6 addresses are never chosen. The first site-local IPv4 address wins at once;
			// otherwise the first IPv4 address of any kind is returned, or null.
			if (address.getInetAddress() instanceof Inet4Address) {
				if (address.getInetAddress().isSiteLocalAddress()) {
					return address;
				}
				if (first == null) {
					first = address;
				}
			}
		}
		return first;
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	public NetworkInterface getNetworkInterface() {
		return networkInterface;
	}
}
