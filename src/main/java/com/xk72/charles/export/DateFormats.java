package com.xk72.charles.export;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.TimeZone;

/**
 * The date format of the trace, JSON and XML session files: ISO 8601 with milliseconds and the
 * local offset, e.g. 2024-05-01T10:15:30.123+02:00.
 */
public class DateFormats {

	/**
	 * DateTimeFormatter is immutable, so one shared instance serves every thread. XXX writes "Z"
	 * for a zero offset, not "+00:00".
	 */
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

	public static String formatDate(Date date) {
		return FORMAT.format(date.toInstant().atZone(TimeZone.getDefault().toZoneId()));
	}

	/**
	 * Accepts any ISO 8601 date-time with an offset; throws DateTimeParseException otherwise.
	 */
	public static Date parseDate(String text) throws DateTimeParseException {
		// Digits below a millisecond are dropped by toEpochMilli, e.g. ".123456" reads as ".123".
		OffsetDateTime dateTime = OffsetDateTime.parse(text.trim(), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		return new Date(dateTime.toInstant().toEpochMilli());
	}
}
