/*
 * Provides common behaviour for session exporters. It writes a session to a file by opening the
 * file and passing the stream to the subclass's exportToStream. It builds a default file name with
 * a timestamp from the subclass's extension. It also offers converters for addresses, dates and
 * numbers that pass null through, plus a check for characters that XML cannot hold.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BaseSessionExporter implements SessionExporter {

	@Override
	public void exportToFile(Session session, File file) throws IOException {
		// The try-with-resources closes the file even when exportToStream throws, and an existing
		// file is truncated.
		try (FileOutputStream out = new FileOutputStream(file)) {
			exportToStream(session, out);
		}
	}

	@Override
	public String getName() {
		// The extension sits inside the quoted literal, so its letters are not read as pattern
		// letters. The name is the fixed prefix, then year through minute as twelve digits, then
		// "." and the extension.
		SimpleDateFormat df = new SimpleDateFormat("'charles'yyyyMMddHHmm'." + this.getExtension() + "'");
		return df.format(new Date());
	}

	protected boolean hasInvalidXmlChars(String s) {
		for (int i = 0, len = s.length(); i < len; i++) {
			char c = s.charAt(i);
			// Report the first character outside the valid XML ranges:
			// #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
			// (a char is at most 0xFFFF: the last range is a surrogate pair)
			if (Character.isHighSurrogate(c) && i + 1 < len && Character.isLowSurrogate(s.charAt(i + 1))) {
				i++;
				continue;
			}
			// For example, 0x1 or 0xFFFE returns true, while a tab, newline or carriage return
			// passes.
			if ((c != 0x9) && (c != 0xA) && (c != 0xD) && 
					((c < 0x20) || (c > 0xD7FF)) && 
					((c < 0xE000) || (c > 0xFFFD))) {
				return true;
			}
		}
		return false;
	}

	protected String addressToString(InetAddress address) {
		if (address == null) {
			return null;
		}
		return address.toString();
	}

	protected String formatDate(Date date) {
		if (date == null) {
			return null;
		}
		return DateFormats.formatDate(date);
	}

	protected String formatMillis(Date date) {
		if (date == null) {
			return null;
		}
		return Long.toString(date.getTime());
	}

	protected Long dateToEpochMillis(Date date) {
		if (date == null) {
			return null;
		}
		return date.getTime();
	}

	protected String formatLong(Long value) {
		if (value == null) {
			return null;
		}
		return value.toString();
	}

	protected String optionalLongToText(Long value) {
		if (value == null) {
			return null;
		}
		return value.toString();
	}

	protected String formatLong(long value) {
		return Long.toString(value);
	}
}
