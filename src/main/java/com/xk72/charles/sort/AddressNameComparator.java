/*
 * Orders local addresses first by the byte length of their IP address, so 4-byte IPv4 entries come
 * before 16-byte IPv6 ones, then by interface display name.
 */
package com.xk72.charles.sort;

import java.util.Comparator;

public class AddressNameComparator implements Comparator {
	public int compareTransactions(LocalAddress b1, LocalAddress b2) {
		final byte[] b3 = b1.getInetAddress().getAddress();
		final byte[] b4 = b2.getInetAddress().getAddress();
		if (b3.length < b4.length) {
			return -1;
		}
		if (b3.length > b4.length) {
			return 1;
		}
		String s = b1.getNetworkInterface().getDisplayName();
		String s2 = b2.getNetworkInterface().getDisplayName();
		// The same reference, including both null, counts as equal; otherwise a null name sorts
		// after any non-null one.
		if (s == s2) {
			return 0;
		}
		if (s == null) {
			return 1;
		}
		if (s2 == null) {
			return -1;
		}
		return s.compareTo(s2);
	}

	@Override
	public int compare(Object o, Object o2) {
		return this.compareTransactions((LocalAddress) o, (LocalAddress) o2);
	}

}
