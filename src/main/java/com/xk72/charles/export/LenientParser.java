package com.xk72.charles.export;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Base of the importers whose files hold values as text; the parse helpers turn a missing or
 * unreadable value into null (or -1) instead of failing the whole import.
 */
public abstract class LenientParser implements SessionImporter {

	private static final Logger LOG = Logger.getLogger("com.xk72.charles.export.LenientParser");

	/**
	 * A missing value gives -1, the "no port" value.
	 */
	protected int parseInt(String s) {
		if (s == null) {
			return -1;
		}
		try {
			// Surrounding spaces are allowed, so " 80 " gives 80; a value outside int range also
			// gives -1.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			LOG.warning("Ignoring invalid number: " + s);
			return -1;
		}
	}

	protected Long parseLong(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			LOG.warning("Ignoring invalid number: " + s);
			return null;
		}
	}

	/**
	 * The text is epoch milliseconds, e.g. "0" is 1970-01-01T00:00:00Z.
	 */
	protected Date parseDateMillis(String s) {
		Long millis = parseLong(s);
		return millis != null ? new Date(millis) : null;
	}

	protected Date parseDate(String s) {
		if (s == null) {
			return null;
		}
		try {
			return DateFormats.parseDate(s);
		} catch (DateTimeParseException e) {
			LOG.warning("Ignoring invalid date: " + s);
			return null;
		}
	}

	/**
	 * Reads the form InetAddress.toString() writes, "name/1.2.3.4" or "/1.2.3.4", as well as a bare
	 * address, without looking any name up.
	 */
	protected InetAddress parseInetAddress(String s) {
		if (s == null || s.isEmpty()) {
			return null;
		}
		String name = null;
		String address = s;
		int slash = s.indexOf('/');
		if (slash != -1) {
			name = slash > 0 ? s.substring(0, slash) : null;
			address = s.substring(slash + 1);
		}
		// Anything other than digits and dots, or a form with a colon, is refused before getByName
		// sees it.
		if (!address.matches("[0-9.]+") && address.indexOf(':') == -1) {
			LOG.warning("Ignoring invalid address: " + s);
			return null;
		}
		try {
			return InetAddress.getByAddress(name, InetAddress.getByName(address).getAddress());
		} catch (UnknownHostException e) {
			LOG.warning("Ignoring invalid address: " + s);
			return null;
		}
	}
}
