package com.xk72.amf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An AMF date: milliseconds since the epoch, in UTC.
 */
public class AMFDate extends AMFSimpleValue implements AMFReferenceSource {
	/**
	 * Both toString and valueOf use this pattern, so valueOf reads back what toString gives. The Z
	 * suffix records the zone, so the instant survives the round trip.
	 */
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";

	private final Date date;

	public AMFDate(Date date) {
		this.date = date;
	}

	/**
	 * Parses the text that toString gives.
	 */
	public static AMFDate valueOf(String text) throws ParseException {
		// A new formatter on each call, since SimpleDateFormat is not thread-safe.
		return new AMFDate(new SimpleDateFormat(FORMAT).parse(text));
	}

	public Date getDate() {
		return date;
	}

	public String getType() {
		return "Date";
	}

	@Override
	public String toString() {
		return new SimpleDateFormat(FORMAT).format(date);
	}
}
