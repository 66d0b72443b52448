package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.TransactionCollector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An exporter that writes the transactions gathered by a TransactionCollector; exporting a session
 * collects all of its transactions first.
 */
public abstract class BaseExporter extends BaseSessionExporter implements SessionWriter {

	@Override
	public abstract void writeSession(TransactionCollector collector, OutputStream out) throws IOException;

	@Override
	public void writeSession(TransactionCollector collector, File file) throws IOException {
		// Closing happens here, even when writing throws; the stream overload only flushes, so a
		// caller's own stream stays open.
		try (FileOutputStream out = new FileOutputStream(file)) {
			writeSession(collector, out);
		}
	}

	@Override
	public void exportToStream(Session session, OutputStream out) throws IOException {
		TransactionCollector collector = new TransactionCollector();
		collector.collect(session);
		writeSession(collector, out);
	}

	/**
	 * A null rate stays null rather than "0", so an unknown speed is not shown as zero.
	 */
	protected String formatSpeed(Number speed) {
		if (speed == null) {
			return null;
		}
		// Rounds half up to whole bytes per second, e.g. 1234.5 gives "1235" and 0.4 gives "0".
		return Long.toString(Math.round(speed.doubleValue()));
	}

	/**
	 * Text that has control characters (other than tab, CR and LF) or U+FFFD, the mark of bytes
	 * that did not decode, is treated as binary.
	 */
	protected boolean isBinary(String s) {
		if (s == null) {
			return false;
		}
		for (int i = 0, len = s.length(); i < len; i++) {
			char c = s.charAt(i);
			// Checked one char at a time, so a surrogate pair never counts as binary; DEL counts
			// as a control character.
			if ((c < 0x20 && c != 0x9 && c != 0xA && c != 0xD) || c == 0x7F || c == 0xFFFD) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Text that XML can't hold (a parser turns a CR into a LF), or that looks binary, is written as
	 * base64.
	 */
	protected boolean requiresBase64(String s) {
		return isBinary(s) || hasInvalidXmlChars(s) || s.indexOf('\r') != -1;
	}
}
