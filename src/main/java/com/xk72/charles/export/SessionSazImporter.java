/*
 * Reads a zip archive of captured HTTP exchanges into a Session. Entries named raw/<digits>_c.txt,
 * _s.txt and _m.xml hold the raw request, the raw response and the XML metadata of one exchange.
 * All entries with the same digits feed one Transaction through a map keyed by those digits, so
 * the three entries may appear in any order. Requests and responses are parsed as HTTP messages
 * with chunked bodies decoded. Metadata is parsed by a SAX handler into the nested holder classes,
 * then copied onto the transaction as times, addresses, ports, sizes and notes. After the whole
 * archive is read, transactions are added to the session in sorted id order.
 */
package com.xk72.charles.export;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.util.MemberAnnotation;
import com.xk72.util.TypeAnnotation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Imports from Fiddler's SAZ files.
 * 
 */
public class SessionSazImporter implements SessionImporter {
	/**
	 * name of this format
	 */
	public static final String FORMAT_NAME = "saz";
	
	/**
	 * description of this format
	 */
	public static final String DESCRIPTION = "Fiddler session";
	
	/**
	 * Receives a warning when a metadata timestamp fails to parse.
	 */
	private static final Logger LOG = Logger.getLogger(SessionSazImporter.class.getName());
	
	@Override
	public Session importSession(File file, Session session) throws IOException {
		// A null session gets a new one; otherwise transactions are appended to the session given.
		if (session == null) {
			session = new Session();
		}

		// For "raw/12_c.txt" the group gives id "12". Names outside raw/, or without a run of
		// digits followed by an underscore, are skipped.
		Pattern filenamePattern = Pattern.compile("^raw/([0-9]+)_.*");

		// Shared by every entry reader through getOrCreateTransaction, so a transaction exists as
		// soon as any one of its entries is seen.
		Map<String, Transaction> transactionsById = new HashMap<>();
		
		try (ZipFile zipFile = new ZipFile(file)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();

				Matcher m = filenamePattern.matcher(name);
				if (m.matches()) {
					String id = m.group(1);
					
					if (id != null) {
						// Other suffixes that still match the pattern create no transaction.
						if (name.endsWith("_c.txt")) {
							readRequest(zipFile.getInputStream(entry), getOrCreateTransaction(id, transactionsById));
						} else if (name.endsWith("_m.xml")) {
							readMetadata(zipFile.getInputStream(entry), getOrCreateTransaction(id, transactionsById));
						} else if (name.endsWith("_s.txt")) {
							readResponse(zipFile.getInputStream(entry), getOrCreateTransaction(id, transactionsById));
						}
					}
				}
			}
		}
		
		// Ids are compared as strings. With equal digit counts, e.g. "007" and "012", this matches
		// numeric order.
		List<String> orderedIds = new ArrayList<>(transactionsById.keySet());
		Collections.sort(orderedIds);
		for (String id : orderedIds) {
			session.addTransaction(transactionsById.get(id));
		}

		return session;
	}

	/**
	 * Reads the status line and headers, then copies the rest of the entry into memory, de-chunked
	 * when the headers call for it. Body and size are set only when at least one byte remains, so
	 * a header-only response keeps no body. The transaction is always marked complete, and the
	 * method always returns true.
	 */
	private boolean readResponse(InputStream in, Transaction transaction) throws IOException {
		HttpInputStream hin = new HttpInputStream(in);
		// Passing false selects response parsing, as true selects request parsing in readRequest.
		// Reading the headers leaves hin at the first body byte, where the copy below starts.
		HttpFields header = hin.readHeaders(false);
		ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();
		try (InputStream decoded = wrapChunkedBody(transaction, header, hin)) {
			com.xk72.util.StreamUtils.copy(decoded, bodyOut);
		}

		transaction.setResponseHeader(header);
		if (bodyOut.size() > 0) {
			transaction.setResponseBody(bodyOut.toByteArray());
			// This size counts decoded bytes. Entries are read in archive order, so if the
			// metadata entry comes later, its transfer-length flag replaces this value.
			transaction.setResponseSize(bodyOut.size());
		}

		transaction.setStatus(ProxyEventStatus.COMPLETE);

		return true;
	}

	/**
	 * Only a Transfer-Encoding equal to "chunked", ignoring case, wraps the stream in
	 * ChunkedInputStream. Any other value, or no header, returns the stream given.
	 */
	private InputStream wrapChunkedBody(Transaction transaction, HttpFields header, InputStream hin) {
		final String transferEncoding = header.getField("Transfer-Encoding");
		if ((transferEncoding != null) && (transferEncoding.equalsIgnoreCase("chunked"))) {
			hin = new ChunkedInputStream(hin);
		}
		return hin;
	}

	/**
	 * Parses the XML entry into a holder through SessionXmlHandler, then copies its timers and
	 * flags onto the transaction. SAX and parser-configuration failures become an IOException,
	 * which ends the whole import.
	 */
	private void readMetadata(InputStream in, Transaction transaction) throws IOException {
		FiddlerSession fiddlerSession = new FiddlerSession();
		try {
			SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
			// The archive is untrusted input, so external entities and DTDs are not loaded
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(new SessionXmlHandler(this, fiddlerSession));
			xmlReader.parse(new InputSource(in));
		} catch (SAXException se) {
			throw new IOException("Failed to parse metadata XML", se);
		} catch (ParserConfigurationException pce) {
			throw new IOException("Failed to parse metadata XML", pce);
		}
		
		// The holder is filled only by the handler, and the timer strings stay raw until
		// parseTimestamp converts them.
		FiddlerSessionTimers timers = fiddlerSession.getSessionTimers();
		
		// These steps run in order, so a timestamp that fails to parse skips every later
		// assignment in this block, including the three durations, and logs a warning. The flags
		// below are still applied.
		try {
			// The start time and the request-begin time both come from the same timer value.
			transaction.setStartTime(parseTimestamp(timers.getClientBeginRequest()));
			transaction.setRequestBeginTime(parseTimestamp(timers.getClientBeginRequest()));
			transaction.setRequestCompleteTime(parseTimestamp(timers.getClientDoneRequest()));
			transaction.setResponseBeginTime(parseTimestamp(timers.getServerBeginResponse()));
			transaction.setEndTime(parseTimestamp(timers.getClientDoneResponse()));

			// A duration of zero is stored as null, not as 0.
			transaction.setDnsDuration(timers.getDnsTime() != 0 ? timers.getDnsTime() : null);
			transaction.setConnectDuration(timers.getTcpConnectTime() != 0 ? timers.getTcpConnectTime() : null);
			transaction.setSslDuration(timers.getHttpsHandshakeTime() != 0 ? timers.getHttpsHandshakeTime() : null);
		} catch (ParseException pex) {
			LOG.log(Level.WARNING, "SAZ: Failed to parse metadata date: " + pex, pex);
		}
		
		if (fiddlerSession.getFlag("x-clientip") != null) {
			// An address that cannot be resolved throws UnknownHostException, an IOException that
			// ends the import. A non-numeric port flag throws NumberFormatException.
			transaction.setClientAddress(InetAddress.getByName(fiddlerSession.getFlag("x-clientip")));
		}
		if (fiddlerSession.getFlag("x-clientport") != null) {
			transaction.setClientPort(Integer.parseInt(fiddlerSession.getFlag("x-clientport")));
		}
		if (fiddlerSession.getFlag("x-hostip") != null) {
			transaction.setRemoteAddress(InetAddress.getByName(fiddlerSession.getFlag("x-hostip")));
		}
		if (fiddlerSession.getFlag("x-egressport") != null) {
			transaction.setRemoteLocalPort(Integer.parseInt(fiddlerSession.getFlag("x-egressport")));
		}
		
		if (fiddlerSession.getFlag("x-responsebodytransferlength") != null) {
			// Replaces any size already set from a decoded response body, because that entry was
			// read earlier.
			transaction.setResponseSize(parseByteCount(fiddlerSession.getFlag("x-responsebodytransferlength")));
		}
		
		// This is false unless the handler set a value equal to "true", ignoring case.
		transaction.setKeptAlive(fiddlerSession.isPipeReused());
		
		// Only the process-info flag feeds the notes. Trimming drops the trailing newline, and no
		// notes are set when the flag is absent.
		StringBuilder notes = new StringBuilder();
		if (fiddlerSession.getFlag("x-processinfo") != null) {
			notes.append("Client Process: " + fiddlerSession.getFlag("x-processinfo") + "\n");
		}
		if (notes.length() > 0) {
			transaction.setNotes(notes.toString().trim());
		}

		in.close();
	}
	
	/**
	 * Commas are removed as thousands separators, e.g. "12,345" becomes 12345. Any other non-digit
	 * text throws NumberFormatException.
	 */
	private long parseByteCount(String byteCount) {
		return Long.parseLong(byteCount.replace(",", ""));
	}

	/**
	 * Converts a metadata timestamp to a Date, and null input gives null.
	 */
	private static Date parseTimestamp(String timestamp) throws ParseException {
		if (timestamp == null) {
			return null;
		}
		
		//HACK: remove sub-millisecond precision
		timestamp = timestamp.replaceFirst("(\\.[0-9]{1,3})[0-9]*", "$1");
		
		//HACK: Java doesn't support a timezone offset of the form +01:00
		timestamp = timestamp.replaceFirst("((\\+|-)[0-9]+):([0-9]+)", "$1$3");
		
		// This exact text, which has neither fraction nor offset, is returned as null instead of
		// going to the parser.
		if (timestamp.equals("0001-01-01T00:00:00")) {
			return null;
		}
		
		// A new parser is built on each call because SimpleDateFormat keeps state while parsing.
		// Input without a fraction or an offset does not match this pattern and throws
		// ParseException.
		SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		Date date = dateParser.parse(timestamp);
		return date;
	}

	/**
	 * Parses the request line and headers, stores the header, and copies the body, de-chunked if
	 * needed, before reading the method and target. The body is stored even when the target cannot
	 * be read, and the method always returns true.
	 */
	private boolean readRequest(InputStream in, Transaction transaction) throws IOException {
		HttpInputStream hin = new HttpInputStream(in);
		HttpFields header = hin.readHeaders(true);
		transaction.setRequestHeader(header);
		
		ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();
		try (InputStream decoded = wrapChunkedBody(transaction, header, hin)) {
			com.xk72.util.StreamUtils.copy(decoded, bodyOut);
		}
		
		try {
			transaction.setMethod(header.getRequestMethod());
			transaction.setProtocolVersion(header.getRequestProtocolVersion());
			
			// A CONNECT target is host:port, e.g. "example.com:443" gives host "example.com" and
			// port 443. Using lastIndexOf keeps any earlier colons in the host part.
			if ("CONNECT".equals(transaction.getMethod())) {
				String hostAndPort = header.getRequestString();
				int colon = hostAndPort.lastIndexOf(':');
				if (colon == -1) {
					throw new ProxyException("CONNECT request didn't include a port: " + hostAndPort);
				}
				String host = hostAndPort.substring(0, colon);
				int port = Integer.parseInt(hostAndPort.substring(colon + 1));
				
				transaction.setProtocol("https");
				transaction.setHost(host);
				transaction.setPort(port);
			} else {
				try {
					// If UrlUtil cannot turn the request string into a URL, the host comes from
					// the Host header and the raw request string becomes the file.
					transaction.setURL(UrlUtil.toURL(header.getRequestString()));
				} catch (MalformedURLException mux) {
					transaction.setHost(header.getHost());
					transaction.setFile(header.getRequestString());
				}
			}
		} catch (ProxyException | NumberFormatException pex) {}
				
		if (bodyOut.size() > 0) {
			transaction.setRequestBody(bodyOut.toByteArray());
			transaction.setRequestSize(bodyOut.size());
		}
		return true;
	}

	/**
	 * Returns the transaction already mapped to the id, or creates, maps and returns a new one, in
	 * the map that importSession shares across all entries.
	 */
	private Transaction getOrCreateTransaction(String id, Map<String, Transaction> transactionsById) {
		Transaction transaction = transactionsById.get(id);
		if (transaction == null) {
			transaction = new Transaction();
			transactionsById.put(id, transaction);
		}
		return transaction;
	}

	@MemberAnnotation
	@TypeAnnotation
	public static class FiddlerSession {
		private FiddlerSessionTimers sessionTimers;
		/**
		 * A later value for the same flag name replaces the earlier one, and getFlag returns null
		 * for a name never set.
		 */
		private final Map<String, String> flags = new HashMap<String, String>();

		private boolean pipeReused;

		/**
		 * @return the sessionTimers
		 */
		public FiddlerSessionTimers getSessionTimers() {
			return sessionTimers;
		}

		/**
		 * @param sessionTimers the sessionTimers to set
		 */
		public void setSessionTimers(FiddlerSessionTimers sessionTimers) {
			this.sessionTimers = sessionTimers;
		}

		/**
		 * @return the flag
		 */
		public String getFlag(String name) {
			return flags.get(name);
		}

		public void setFlag(String name, String value) {
			flags.put(name, value);
		}

		/**
		 * @return the reused
		 */
		public boolean isPipeReused() {
			return pipeReused;
		}

		/**
		 * @param reused the reused to set
		 */
		public void setPipeReused(String reused) {
			// Boolean.valueOf gives true only for "true" in any letter case; null or any other
			// text gives false.
			pipeReused = Boolean.valueOf(reused);        
		}

	    @Override
	    public String toString() {
	        return "sessionTimers: " + sessionTimers + " flags: " + flags;
	    }

	}

	@MemberAnnotation
	@TypeAnnotation
	public static class FiddlerSessionTimers  {
		private String clientConnected;
		private String clientBeginRequest;
		private String clientDoneRequest;
		private String serverConnected;
		private String fiddlerBeginRequest;
		private String serverGotRequest;
		private String serverBeginResponse;
		private String serverDoneResponse;
		private String clientBeginResponse;
		private String clientDoneResponse;
		/**
		 * Durations stay 0 when never set, and readMetadata then stores them as null.
		 */
		private long gatewayTime;
		private long dnsTime;
		private long tcpConnectTime;
		private long httpsHandshakeTime;

		/**
		 * @return the clientConnected
		 */
		public String getClientConnected() {
			return clientConnected;
		}

		/**
		 * @param clientConnected the clientConnected to set
		 */
		public void setClientConnected(String clientConnected) {
			this.clientConnected = clientConnected;
		}

		/**
		 * @return the clientBeginRequest
		 */
		public String getClientBeginRequest() {
			return clientBeginRequest;
		}

		/**
		 * @param clientBeginRequest the clientBeginRequest to set
		 */
		public void setClientBeginRequest(String clientBeginRequest) {
			this.clientBeginRequest = clientBeginRequest;
		}

		/**
		 * @return the clientDoneRequest
		 */
		public String getClientDoneRequest() {
			return clientDoneRequest;
		}

		/**
		 * @param clientDoneRequest the clientDoneRequest to set
		 */
		public void setClientDoneRequest(String clientDoneRequest) {
			this.clientDoneRequest = clientDoneRequest;
		}

		/**
		 * @return the serverConnected
		 */
		public String getServerConnected() {
			return serverConnected;
		}

		/**
		 * @param serverConnected the serverConnected to set
		 */
		public void setServerConnected(String serverConnected) {
			this.serverConnected = serverConnected;
		}

		/**
		 * @return the fiddlerBeginRequest
		 */
		public String getFiddlerBeginRequest() {
			return fiddlerBeginRequest;
		}

		/**
		 * @param fiddlerBeginRequest the fiddlerBeginRequest to set
		 */
		public void setFiddlerBeginRequest(String fiddlerBeginRequest) {
			this.fiddlerBeginRequest = fiddlerBeginRequest;
		}

		/**
		 * @return the serverGotRequest
		 */
		public String getServerGotRequest() {
			return serverGotRequest;
		}

		/**
		 * @param serverGotRequest the serverGotRequest to set
		 */
		public void setServerGotRequest(String serverGotRequest) {
			this.serverGotRequest = serverGotRequest;
		}

		/**
		 * @return the serverBeginResponse
		 */
		public String getServerBeginResponse() {
			return serverBeginResponse;
		}

		/**
		 * @param serverBeginResponse the serverBeginResponse to set
		 */
		public void setServerBeginResponse(String serverBeginResponse) {
			this.serverBeginResponse = serverBeginResponse;
		}

		/**
		 * @return the serverDoneResponse
		 */
		public String getServerDoneResponse() {
			return serverDoneResponse;
		}

		/**
		 * @param serverDoneResponse the serverDoneResponse to set
		 */
		public void setServerDoneResponse(String serverDoneResponse) {
			this.serverDoneResponse = serverDoneResponse;
		}

		/**
		 * @return the clientBeginResponse
		 */
		public String getClientBeginResponse() {
			return clientBeginResponse;
		}

		/**
		 * @param clientBeginResponse the clientBeginResponse to set
		 */
		public void setClientBeginResponse(String clientBeginResponse) {
			this.clientBeginResponse = clientBeginResponse;
		}

		/**
		 * @return the clientDoneResponse
		 */
		public String getClientDoneResponse() {
			return clientDoneResponse;
		}

		/**
		 * @param clientDoneResponse the clientDoneResponse to set
		 */
		public void setClientDoneResponse(String clientDoneResponse) {
			this.clientDoneResponse = clientDoneResponse;
		}

		/**
		 * @return the gatewayTime
		 */
		public long getGatewayTime() {
			return gatewayTime;
		}

		/**
		 * @param gatewayTime the gatewayTime to set
		 */
		public void setGatewayTime(long gatewayTime) {
			this.gatewayTime = gatewayTime;
		}

		/**
		 * @return the dnsTime
		 */
		public long getDnsTime() {
			return dnsTime;
		}

		/**
		 * @param dnsTime the dnsTime to set
		 */
		public void setDnsTime(long dnsTime) {
			this.dnsTime = dnsTime;
		}

		/**
		 * @return the tcpConnectTime
		 */
		public long getTcpConnectTime() {
			return tcpConnectTime;
		}

		/**
		 * @param tcpConnectTime the tcpConnectTime to set
		 */
		public void setTcpConnectTime(long tcpConnectTime) {
			this.tcpConnectTime = tcpConnectTime;
		}

		/**
		 * @return the httpsHandshakeTime
		 */
		public long getHttpsHandshakeTime() {
			return httpsHandshakeTime;
		}

		/**
		 * @param httpsHandshakeTime the httpsHandshakeTime to set
		 */
		public void setHttpsHandshakeTime(long httpsHandshakeTime) {
			this.httpsHandshakeTime = httpsHandshakeTime;
		}

	    @Override
	    public String toString() {
	        return "clientConnected = " + clientConnected;
	    }

	}
}
