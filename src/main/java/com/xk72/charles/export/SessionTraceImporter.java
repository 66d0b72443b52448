/*
 * Parses the plain-text trace format into a Session, one Transaction per field group.
 * importSession reads one line at a time. readLine splits it into the shared header, value and
 * body fields, reading a whole byte block when the line opens one. applyField then copies that
 * field onto the current transaction, so it must always follow the readLine call for the same
 * line. The parse state and reader live in instance fields, so one instance runs one import at a
 * time.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;
import com.xk72.proxy.io.HttpInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * An importer for a simple plain-text trace format.
 * 
 * The file starts with a preamble of "Name: value" fields, ended by an empty line.
 * Each transaction follows as a group of fields, also ended by an empty line.
 * A field of the form "Name: <<TERMINATOR" holds a byte block that runs until
 * a line containing the terminator.
 */
public class SessionTraceImporter implements SessionImporter {
	private static final Logger LOG = Logger.getLogger(SessionTraceImporter.class.getName());
	
	/**
	 * Set by readLine for each line. header is the field name, or null for a blank line; value is
	 * the text after ": ", or null for a byte block; body holds the block bytes, or null for a
	 * plain field.
	 */
	private String header;
	private String value;
	private byte[] body;
	
	/**
	 * Opened by importSession and used by readLine, which reads byte blocks beyond the current
	 * line from it.
	 */
	private HttpInputStream reader;
	private int lineNumber;

	/**
	 * Scratch space for readChunk, reused for every byte block.
	 */
	private final byte[] buffer = new byte[8 * 1024];
	
	public static void main(String[] args) throws IOException {
		File file = new File("/Users/example/export5.trace");
		new SessionTraceImporter().importSession(file, null);
	}
	
	@Override
	public Session importSession(File file, Session session) throws IOException {
		reader = new HttpInputStream(new BufferedInputStream(new FileInputStream(file)));
		lineNumber = 1;
		
		List<Transaction> transactions = new ArrayList<>();
		
		// Stays true until the first blank line; fields before it only go through the version
		// check.
		boolean preamble = true;
		Transaction transaction = null;
		
		String line = reader.readLine();
		while (line != null) {
			readLine(line);
			
			if (header != null) {
				if (preamble) {
					//Only process the header or preamble
					
					if (header.equals("HTTP-Trace-Version")) {
						if (value == null) {
							throw new IOException("Invalid version header");
						} else if (value.compareTo("1.0") > 0) {
							throw new IOException("Unsupported version: " + value);
						}
					}
				} else {
					//Process the transactions
					
					if (transaction == null) {
						transaction = new Transaction();
						transaction.setStatus(ProxyEventStatus.COMPLETE);
						
						transactions.add(transaction);
					}
					
					try {
						applyField(transaction);
					} catch (DateTimeParseException pex) {
						// Only date parse failures are wrapped here with the line number; other
						// failures from applyField propagate as thrown.
						throw new IOException("Failed to parse value on line " + lineNumber + ": " + line, pex);
					}
				}
			} else {
				if (preamble) {
					preamble = false;
				} else {
					// A blank line closes the current transaction, and further blank lines in a
					// row change nothing.
					transaction = null;
				}
			}
			
			lineNumber++;
			line = reader.readLine();
		}
		reader.close();
		
		// Transactions are added only after the whole file parses, so a failure leaves the given
		// session untouched.
		if (session == null) {
			session = new Session();
		}
		
		for (Transaction t : transactions) {
			session.addTransaction(t);
		}
		
		return session;
	}
	
	/**
	 * Maps the current header name onto one transaction setter. It parses numbers, addresses and
	 * dates from value, or uses body for header and body blocks.
	 */
	private void applyField(Transaction transaction) throws IOException {
		if (header.equals("Method")) {
			transaction.setMethod(value);
		} else if (header.equals("Protocol-Version")) {
			transaction.setProtocolVersion(value);
		} else if (header.equals("Protocol")) {
			transaction.setProtocol(value);
		} else if (header.equals("Host")) {
			transaction.setHost(value);
		} else if (header.equals("Port")) {
			transaction.setPort(Integer.parseInt(value));
		} else if (header.equals("File")) {
			transaction.setFile(value);
		} else if (header.equals("Remote-Address")) {
			transaction.setRemoteAddress(InetAddress.getByName(value));
		} else if (header.equals("Client-Address")) {
			transaction.setClientAddress(InetAddress.getByName(value));
		} else if (header.equals("Start-Time")) {
			transaction.setStartTime(DateFormats.parseDate(value));
		} else if (header.equals("DNS-Duration")) {
			transaction.setDnsDuration(Long.parseLong(value));
		} else if (header.equals("Connect-Duration")) {
			transaction.setConnectDuration(Long.parseLong(value));
		} else if (header.equals("Request-Begin-Time")) {
			transaction.setRequestBeginTime(DateFormats.parseDate(value));
		} else if (header.equals("Request-Time")) {
			transaction.setRequestCompleteTime(DateFormats.parseDate(value));
		} else if (header.equals("Response-Time")) {
			transaction.setResponseBeginTime(DateFormats.parseDate(value));
		} else if (header.equals("End-Time")) {
			transaction.setEndTime(DateFormats.parseDate(value));
		} else if (header.equals("Request-Header-Size")) {
			transaction.setRequestHeaderSize(Integer.parseInt(value));
		} else if (header.equals("Response-Header-Size")) {
			transaction.setResponseHeaderSize(Integer.parseInt(value));
		} else if (header.equals("Request-Body-Size")) {
			transaction.setRequestSize(Integer.parseInt(value));
		} else if (header.equals("Response-Body-Size")) {
			transaction.setResponseSize(Integer.parseInt(value));
		} else if (header.equals("Exception")) {
			transaction.setException(createException(value));
			// Replaces the complete status set when the transaction was created.
			transaction.setStatus(ProxyEventStatus.EXCEPTION);
		} else if (header.equals("Request-Body-Decoded")) {
			transaction.setRequestBodyDecoded(Boolean.valueOf(value));
		} else if (header.equals("Response-Body-Decoded")) {
			transaction.setResponseBodyDecoded(Boolean.valueOf(value));
		} else if (header.equals("Request-Header")) {
			// This reads the protocol version set by an earlier field, so Protocol-Version must
			// come before the header blocks for HTTP/2 headers to be parsed as such.
			transaction.setRequestHeader(parseHeaders(body, true, transaction.getProtocolVersion()));
		} else if (header.equals("Response-Header")) {
			transaction.setResponseHeader(parseHeaders(body, false, transaction.getProtocolVersion()));
		} else if (header.equals("Request-Body")) {
			transaction.setRequestBody(body);
		} else if (header.equals("Response-Body")) {
			transaction.setResponseBody(body);
		} else {
			// An unknown field name is logged and skipped rather than failing the import.
			LOG.warning("Unrecognized field: " + header);
		}
	}
	
	/**
	 * Splits one line into header and value, or reads the byte block that the line opens. An empty
	 * line sets header to null to mark a group boundary.
	 */
	private void readLine(String line) throws IOException {
		line = HttpInputStream.recode(line, "UTF-8");
		
		if (line.length() > 0) {
			int colon = line.indexOf(':');
			try {
				// A line without a colon gives index -1, so substring throws and the catch below
				// reports the line as malformed. "Name:" with nothing after the colon fails the
				// same way.
				header = line.substring(0, colon);
				
				if (line.charAt(colon + 1) == ' ') {
					//A standard field
					
					//0 index of opening colon
					//1 index of space following
					//2 index of first character
					value = line.substring(colon + 2);
					body = null;
				} else if ((line.charAt(colon + 1) == '<') && (line.charAt(colon + 2) == '<')) {
					//A byte block
					
					String terminatorString = line.substring(colon + 3);
					byte[] terminator = HttpInputStream.toLatin1Bytes(terminatorString);
					
					//Read the block
					value = null;
					ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
					int n = reader.readChunk(buffer, 0, buffer.length);
					while (n != -1) {
						// Any chunk whose first bytes equal the terminator ends the block. A chunk
						// that only starts with it, such as "ENDING" for "END", also ends the
						// block and then fails the check below.
						if (regionMatches(buffer, 0, n, terminator, 0, terminator.length)) {
							break;
						}
						out.write(buffer, 0, n);

						n = reader.readChunk(buffer, 0, buffer.length);
					}
					
					if (n != -1) {
						//Put the terminator back on the stream
						reader.unread(buffer, 0, n);
					}

					body = out.toByteArray();
					// The line break before the terminator was added by the exporter, not the body
					int end = body.length;
					// For example, a body ending in "ok\r\n" is stored as "ok"; only one line
					// break is removed.
					if (end > 0 && body[end - 1] == '\n') {
						end--;
						if (end > 0 && body[end - 1] == '\r') {
							end--;
						}
						body = java.util.Arrays.copyOf(body, end);
					}
					line = reader.readLine(); //just the terminator
					// Surrounding whitespace is ignored when comparing the terminator.
					if (!line.trim().equals(terminatorString)) {
						throw new IOException("Block incorrectly terminated at line " + lineNumber + ": " + line);
					}
				} else {
					throw new IOException("Malformed line near " + lineNumber + ": " + line);
				}
			} catch (StringIndexOutOfBoundsException sioob) {
				throw new IOException("Malformed line near " + lineNumber + ": " + line);
			} catch (NumberFormatException nfe) {
				throw new IOException("Malformed line near " + lineNumber + ": " + line);
			}
		} else {
			header = null;
		}
	}
	
	/**
	 * Returns true when the first matchLength bytes of the source region equal match. A region
	 * shorter than match never matches.
	 */
	private boolean regionMatches(byte[] source, int sourceLocation, int length, byte[] match, int matchLocation, int matchLength) {
		if (length < matchLength) return false;
		
		for (int i = 0; i < matchLength; i++) {
			if (source[sourceLocation + i] != match[matchLocation + i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Only the exact version "HTTP/2.0" selects Http2Fields; any other value, or null, uses
	 * HttpFields. request is true for the request header block.
	 */
	private HttpFields parseHeaders(byte[] buf, boolean request, String protocolVersion) throws IOException {
		try (HttpInputStream in = new HttpInputStream(new ByteArrayInputStream(buf))) {
			HttpFields header;
			if ("HTTP/2.0".equals(protocolVersion)) {
				header = new Http2Fields();
			} else {
				header = new HttpFields();
			}
			header.read(in, request);
			
			return header;
		}
	}

	/**
	 * The parameter list used to look up an exception's one-String constructor.
	 */
	private final static Class<?>[] STRING_ARG_TYPES = new Class<?>[] { String.class };

	/**
	 * Rebuilds an exception from "ClassName: message" text. For example, "java.io.IOException:
	 * timed out" gives an IOException with that message, and "java.io.IOException: " uses the
	 * no-argument constructor.
	 */
	private Exception createException(String value) {
		Exception ex = null;
		
		int sep = value.indexOf(": ");
		try {
			if (sep != -1) {
				// Passing false loads the class without running its static initializer. A class
				// that is not an Exception leaves ex null.
				final Class<?> loadedClass = Class.forName(value.substring(0, sep), false, SessionTraceImporter.class.getClassLoader());
				if (Exception.class.isAssignableFrom(loadedClass)) {
					final Class<? extends Exception> exceptionClass = loadedClass.asSubclass(Exception.class);
					if (sep + 2 < value.length()) {
						String message = value.substring(sep + 2);
						ex = exceptionClass.getConstructor(STRING_ARG_TYPES).newInstance(message);
					} else {
						ex = exceptionClass.getDeclaredConstructor().newInstance();
					}
				}
			}
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | InstantiationException | IllegalAccessException | InvocationTargetException cnfe) {
			//Ignore
		}

		// No separator, an unknown class or no usable constructor all fall back to a
		// ProxyException carrying the whole text.
		if (ex == null) {
			ex = new ProxyException(value);
		}

		return ex;
	}
}
