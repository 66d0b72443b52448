/*
 * Holds everything recorded about one proxied exchange: the request and response headers and
 * bodies, timing marks, addresses and ports, TLS handshake details, WebSocket messages, tags and
 * notes. Each body lives either in a plain byte array or in a TransactionBody store, and every
 * accessor checks the store first. The decoded-body methods undo the Content-Encoding named in the
 * matching header unless the body is flagged as already decoded. Custom serialization copies
 * stored bodies into the arrays for writing, then on reading rebuilds the stores and the path and
 * query, and fills newer fields from deprecated ones. For CONNECT transactions it also reparses
 * the captured handshake bytes. Changes to referees and WebSocket messages are announced to model
 * listeners.
 */
package com.xk72.charles.model;

import com.renleto.CharlesContext;
import com.xk72.charles.lib.ContentEncodings;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.net.Location;
import com.xk72.proxy.Connection;
import com.xk72.proxy.Fields;
import com.xk72.proxy.Fields.ParseException;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpFieldsException;
import com.xk72.proxy.http.HttpUtils;
import com.xk72.proxy.http.HttpUtils.UnsupportedProtocolException;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.ssl.SSLClientHello;
import com.xk72.proxy.ssl.SSLExtension;
import com.xk72.proxy.ssl.SSLSnooper;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Transaction extends ModelNode implements SizedNode, Cloneable {
	private static final long serialVersionUID = -8299564089223892536L;
	
	/**
	 * Holds the request method and is read and written only through getMethod and setMethod. A
	 * value of "CONNECT" makes readObject parse the captured bodies as TLS handshake bytes.
	 */
	private String scheme;
	private String protocolVersion;
	private String protocol;
	private String host;
	/**
	 * Port as written in the request. It is -1 when none was given, or when
	 * updateParsedRequestFields dropped it for matching the protocol's default port.
	 */
	private int port = -1;
	/**
	 * Port actually used for the socket, so it is never left at -1 after a successful parse.
	 * readObject copies port into it when it was never set.
	 */
	private int actualPort = -1;
	/**
	 * Not serialized. readObject rebuilds path and query from file, which stays consistent with
	 * them through rebuildFile.
	 */
	private transient String path;
	private transient String query;
	private String file;
	private InetAddress remoteAddress;
	private InetAddress clientAddress;

	private int clientPort;
	private int clientLocalPort;
	private int remoteLocalPort;
	
	private Date startTime;
	private Date endTime;
	private Date requestBeginTime;
	private Date requestCompleteTime;
	private Date responseBeginTime;

	/**
	 * Epoch-millisecond value that readObject turns into startTime only when startTime is null.
	 * The other deprecated longs below are mapped onto the matching Date fields in the same step.
	 */
	@Deprecated
	private long transactionStart;
	private Long dnsDuration;
	private Long connectDuration;
	private Long sslDuration;
	@Deprecated
	private long transactionBeginRequest;
	@Deprecated
	private long transactionRequest;
	@Deprecated
	private long transactionResponse;
	@Deprecated
	private long transactionEnd;
	private Fields requestHeader;
	/**
	 * Small bodies are kept here. setRequestBody leaves at most one of requestBody and
	 * requestBodyStore non-null, and the getters check the store first.
	 */
	private byte[] requestBody;
	/**
	 * readObject moves a non-zero value into requestSizeLong when that field is still 0, then
	 * resets this one to 0.
	 */
	@Deprecated
	private int requestSize;
	private long requestSizeLong;
	private int requestHeaderSize;
	private int requestHandshakeSize;
	private Fields responseHeader;
	private byte[] responseBody;
	@Deprecated
	private int responseSize;
	private long responseSizeLong;
	private int responseHeaderSize;
	private int responseHandshakeSize;
	private Exception exception;

	/**
	 * Raw value of a ProxyEventStatus, with 0 standing for no status. It is converted in both
	 * directions by getStatus and setStatus.
	 */
	private int status;
	/**
	 * Created lazily by addReferee, so a null value means no referees were ever added.
	 */
	private List<Transaction> referees;
	private boolean requestBodyDecoded;
	private boolean responseBodyDecoded;
	private String notes;

	/**
	 * These Boolean flags are null when the fact was never recorded, which is different from
	 * false.
	 */
	private Boolean keptAlive;
	private Boolean clientKeptAlive;
	private Boolean tunnel;
	private Boolean webSocket;

	private String cipherSuite;
	private String clientCipherSuite;
	private List<String> clientProposedCipherSuites;
	private List<String> proposedCipherSuites;
	private String sslProtocol;
	private String proposedSslProtocol;
	private String clientSslProtocol;
	private String clientProposedSslProtocol;
	private String alpnProtocol;
	private List<String> clientProposedAlpnProtocols;
	private List<String> proposedAlpnProtocols;

	private List<Certificate> certs;
	private List<Certificate> clientCerts;
	private byte[] sslSessionID;
	private byte[] clientSslSessionID;
	private byte[] proposedSslSessionID;
	private byte[] clientProposedSslSessionID;
	
	private List<SSLExtension> clientProposedExtensions;
	private List<SSLExtension> clientExtensions;
	private List<SSLExtension> proposedExtensions;
	private List<SSLExtension> serverExtensions;

	private byte sslAlert;

	private Map<String, String> connectionAttributes;

	/**
	 * Volatile so that a set assigned in setTags or addTag is seen by other threads. addTag locks
	 * the set itself while adding to it.
	 */
	private volatile Set<String> tags;

	/**
	 * Created lazily as a LinkedList, because addWebSocketMessage trims it from the front.
	 */
	private List<WebSocketMessage> messages;

	/**
	 * These four counters are bumped for every message passed to the add methods, including
	 * messages that were not kept because of the size limit.
	 */
	private int messagesSent;
	private int messagesReceived;
	private int controlFramesSent;
	private int controlFramesReceived;
	/**
	 * Stays null until addWebSocketMessage discards a message, then becomes TRUE.
	 */
	private Boolean messagesDropped;

	/**
	 * The field initializers do not run during deserialization, so readObject recreates these
	 * flows when the stream has none.
	 */
	Flow requestFlow = new Flow();
	Flow responseFlow = new Flow();

	/**
	 * Limit on kept WebSocket messages: a negative value means unlimited and 0 keeps none. The
	 * constructor sets it from the recording configuration.
	 */
	private transient int maxWebSocketMessages = -1;

	/**
	 * Not serialized directly. writeObject copies their bytes into requestBody and responseBody,
	 * and readObject rebuilds them through the setters.
	 */
	transient TransactionBody requestBodyStore;
	transient TransactionBody responseBodyStore;
	transient long streamPosition;

	/**
	 * The live connection. It is transient, and clearChannel drops it once it is no longer needed.
	 */
	private transient Connection connection;

	public Transaction() {
		this(null);
	}

	public Transaction(Connection connection) {
		// Without a shared context, such as in a standalone use, the limit is -1 and WebSocket
		// messages are kept without bound.
		maxWebSocketMessages = CharlesContext.getInstance() != null ? CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getMaxWebSocketMessages() : -1;

		this.connection = connection;
	}

	public Connection getInterruptableChannel() {
		return connection;
	}

	/**
	 * @return The Flow backing the request
	 */
	@SuppressWarnings("unused")
	public Flow getRequestFlow() {
		return requestFlow;
	}

	/**
	 * @return The Flow backing the response
	 */
	@SuppressWarnings("unused")
	public Flow getResponseFlow() {
		return responseFlow;
	}

	public void clearChannel() {
		connection = null;
	}

	@Override
	public void clear() {
		// Also releases both body stores. The store fields keep their references, so later body
		// reads go through stores that have been released.
		super.clear();

		clearChannel();
		if (requestBodyStore != null) {
			requestBodyStore.release();
		}
		if (responseBodyStore != null) {
			responseBodyStore.release();
		}
	}

	/**
	 * Copies the stored bodies into their byte array fields while holding the lock, writes the object, and then clears
	 * those fields again.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {

		// The lock keeps the setters and stream getters, which are synchronized on this object,
		// from swapping a body while its bytes are copied and written. Afterwards the arrays are
		// nulled again, so the in-memory form keeps each body only in its store.
		synchronized (this) {
			if (requestBodyStore != null) {
				requestBody = requestBodyStore.getBytes();
			}

			if (responseBodyStore != null) {
				responseBody = responseBodyStore.getBytes();
			}

			out.defaultWriteObject();

			if (requestBodyStore != null) {
				requestBody = null;
			}
			if (responseBodyStore != null) {
				responseBody = null;
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

		in.defaultReadObject();

		// Store the body byte arrays back to TransactionBody objects
		setRequestBody(requestBody);
		// The setters decide again between array and store, using the fitsInMemory check current
		// at load time.
		setResponseBody(responseBody);

		// Rebuild path and query fields from file field
		setFile(file);

		// Fix up actual port field for older sessions
		if (actualPort == -1) {
			actualPort = port;
		}

		// Copies the deprecated int sizes into the long fields only when the long is still 0. For
		// example requestSize 1200 with requestSizeLong 0 gives 1200 and 0.
		if (requestSizeLong == 0 && requestSize != 0) {
			requestSizeLong = requestSize;
			requestSize = 0;
		}
		if (responseSizeLong == 0 && responseSize != 0) {
			responseSizeLong = responseSize;
			responseSize = 0;
		}

		if (startTime == null && transactionStart != 0) {
			// When a request-complete mark exists but no begin mark, the start time stands in as
			// the request begin time.
			if (transactionBeginRequest == 0 && transactionRequest != 0) {
				transactionBeginRequest = transactionStart;
			}

			startTime = new Date(transactionStart);
			if (transactionEnd != 0) {
				endTime = new Date(transactionEnd);
			}
			if (transactionBeginRequest != 0) {
				requestBeginTime = new Date(transactionBeginRequest);
			}
			if (transactionRequest != 0) {
				requestCompleteTime = new Date(transactionRequest);
			}
			if (transactionResponse != 0) {
				responseBeginTime = new Date(transactionResponse);
			}
		}

		// Ensure non-null fields for deserialised objects
		if (requestFlow == null) {
			requestFlow = new Flow();
		}
		if (responseFlow == null) {
			responseFlow = new Flow();
		}

		// Repopulate counts if we've deserialized an old session
		if (messages != null && !messages.isEmpty() && messagesSent == 0 && messagesReceived == 0 && controlFramesSent == 0 && controlFramesReceived == 0) {
			for (WebSocketMessage message : messages) {
				if (message.getSource() == WebSocketMessage.Source.CLIENT) {
					if (isControlFrame(message.getType())) {
						controlFramesSent++;
					} else {
						messagesSent++;
					}
				} else {
					if (isControlFrame(message.getType())) {
						controlFramesReceived++;
					} else {
						messagesReceived++;
					}
				}
			}
		}

		// Recreate the SSL handshake information from the captured CONNECT bodies
		if ("CONNECT".equals(scheme)) {
			try (final InputStream is = getRequestBodyStream()) {
				final SSLClientHello clientHello = SSLSnooper.readClientHello(new HttpInputStream(is));
				setClientProposedSslProtocol(clientHello.getVersion().getName());
				setClientProposedSslSessionID(clientHello.getSessionId());
				setClientProposedAlpnProtocols(clientHello.getAlpnProtocols() == null ? null : new ArrayList<>(clientHello.getAlpnProtocols()));
				// Only the suite names are kept, in the order the ClientHello lists them.
				setClientProposedCipherSuites(Stream.of(clientHello.getCipherSuites()).map(suite -> suite.getName()).collect(Collectors.toList()));
				setClientProposedExtensions(clientHello.getExtensions());
			} catch (Exception ignore) {
			}

			try (final InputStream is = getResponseBodyStream()) {
				SSLSnooper.snoop(new HttpInputStream(is), new SslCallbacks(this));
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Reads from the store when one exists. Otherwise it returns the raw array, which may be null.
	 */
	public byte[] getRequestBody() {
		if (requestBodyStore != null) {
			return requestBodyStore.getBytes();
		}
		return requestBody;
	}

	/**
	 * Normalizes the Content-Encoding header value through ContentEncodings. A null headers object
	 * gives null, meaning the body is treated as not encoded.
	 */
	private static String getContentEncoding(Fields fields) {
		if (fields != null) {
			return ContentEncodings.normalizeEncoding(fields.getField("Content-Encoding"));
		} else {
			return null;
		}
	}

	public String getRequestContentEncoding() {
		return getContentEncoding(requestHeader);
	}

	public boolean isRequestBodyEncoded() {
		// A body counts as encoded only when an encoding header exists and the body has not
		// already been flagged as decoded.
		return getRequestContentEncoding() != null && !requestBodyDecoded;
	}

	/**
	 * Decodes the whole body into a new array each call. A decode failure is thrown as
	 * IOException, and an absent body gives null.
	 */
	public synchronized byte[] getDecodedRequestBody() throws IOException {
		if (isRequestBodyEncoded()) {
			byte[] buffer = getRequestBody();
			if (buffer != null) {
				return ContentEncodings.decodeBytes(buffer, getRequestContentEncoding());
			} else {
				return null;
			}
		} else {
			return getRequestBody();
		}
	}

	/**
	 * Easy access to the decoded request size
	 */
	public long getDecodedRequestSize() {
		// Decodes the full body just to measure it whenever an encoding header is present, and a
		// decode failure reports 0. Without the header it returns the recorded requestSizeLong
		// rather than an array length.
		if (getRequestContentEncoding() != null) {
			try {
				byte[] body = getDecodedRequestBody();
				if (body == null) {
					return 0;
				}
				return body.length;
			} catch (IOException e) {
				return 0;
			}
		} else {
			return getRequestSize();
		}
	}

	/**
	 * Each call opens a fresh stream over the current body, and the caller must close it. It
	 * returns null when there is neither a store nor an array.
	 */
	public synchronized InputStream getRequestBodyStream() {
		if (requestBodyStore != null) {
			return requestBodyStore.openStream();

		} else if (requestBody != null) {
			return new ByteArrayInputStream(requestBody);
		}

		return null;
	}

	/**
	 * Wraps the raw stream in a decoder for the header's encoding, so decoding happens lazily as
	 * the caller reads.
	 */
	public synchronized InputStream getDecodedRequestBodyStream() {
		String encoding = getRequestContentEncoding();
		if (encoding != null && !requestBodyDecoded) {
			InputStream in = getRequestBodyStream();
			if (in != null) {
				return ContentEncodings.wrapDecodingStream(in, encoding);

			} else {
				return null;
			}
		} else {
			return getRequestBodyStream();
		}
	}

	/**
	 * With a store present it asks the store. Otherwise an empty but non-null array still counts
	 * as having a body.
	 */
	public synchronized boolean hasRequestBody() {
		if (requestBodyStore != null) {
			return requestBodyStore.hasData();
		}
		return requestBody != null;
	}

	/**
	 * Will return null if there is no response body otherwise return the encoded body.
	 */
	public synchronized byte[] getResponseBody() {
		if (responseBodyStore != null) {
			return responseBodyStore.getBytes();
		}
		return responseBody;
	}

	public String getResponseContentEncoding() {
		return getContentEncoding(responseHeader);
	}

	public boolean isResponseBodyEncoded() {
		return getResponseContentEncoding() != null && !responseBodyDecoded;
	}

	/**
	 * Returns the body of this Response. If no encoding was applied, will return the same result as getResponseBody().
	 * Will return null if there is no response body.
	 */
	public synchronized byte[] getDecodedResponseBody() throws IOException {
		if (isResponseBodyEncoded()) {
			byte[] buf = getResponseBody();
			if (buf != null) {
				return ContentEncodings.decodeBytes(buf, getResponseContentEncoding());
			} else {
				return null;
			}
		} else {
			return getResponseBody();
		}
	}

	/**
	 * Easy access to the decoded response size
	 */
	public long getDecodedResponseSize() {
		// Works like getDecodedRequestSize: it decodes to measure when an encoding header exists,
		// returns 0 on a decode error, and otherwise returns the recorded responseSizeLong.
		if (getResponseContentEncoding() != null) {
			try {
				byte[] body = getDecodedResponseBody();
				if (body == null) {
					return 0;
				}
				return body.length;
			} catch (IOException e) {
				return 0;
			}
		} else {
			return getResponseSize();
		}
	}

	/**
	 * Will return null if there is no response body otherwise return the stream.
	 */
	public synchronized InputStream getResponseBodyStream() {
		if (responseBodyStore != null) {
			return responseBodyStore.openStream();
		}
		if (responseBody != null) {
			return new ByteArrayInputStream(responseBody);
		}
		return null;
	}

	/**
	 * Returns an InputStream for the body of this Response. If no encoding was applied, will return the same result as
	 * getResponseBodyStream(). Will return null if there is no response body otherwise return the stream.
	 */
	public synchronized InputStream getDecodedResponseBodyStream() {
		String encoding = getResponseContentEncoding();
		if (encoding != null && !responseBodyDecoded) {
			InputStream in = getResponseBodyStream();
			if (in != null) {
				return ContentEncodings.wrapDecodingStream(in, encoding);
			} else {
				return null;
			}
		} else {
			return getResponseBodyStream();
		}
	}

	/**
	 * Unlike hasRequestBody this is not synchronized, so it reads the two fields without the
	 * object lock.
	 */
	public boolean hasResponseBody() {
		if (responseBodyStore != null) {
			return responseBodyStore.hasData();
		}
		return responseBody != null;
	}

	public String getFileName() {
		// Takes the text after the last slash of path out of file, so any query stays attached.
		// Example: path "/a/b" and file "/a/b?x=1" give index 2 and the result "b?x=1".
		if (path != null && file != null) {
			int index = path.lastIndexOf('/');
			return file.substring(index + 1);
		} else {
			return file;
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		if (protocol != null) {
			buf.append(protocol);
			buf.append("://");
		}
		buf.append(host);
		// The port is added only when one was given explicitly, so a default port dropped by the
		// request parser is not shown.
		if (port != -1) {
			buf.append(":");
			buf.append(port);
		}
		if (file != null) {
			buf.append(file);
		}
		return buf.toString();
	}

	public URL toURL() {
		// A null protocol or file is passed as an empty string, while host and port are passed as
		// they stand.
		return UrlUtil.buildURL(protocol != null ? protocol : "", host, port, file != null ? file : "");
	}

	@SuppressWarnings("unused")
	public void setURL(URL url) {
		// The port is -1 when the URL has none. actualPort is left unchanged.
		setProtocol(url.getProtocol());
		setHost(url.getHost());
		setPort(url.getPort());
		setFile(url.getFile());
	}

	@Override
	public Location toLocation() {
		// Uses actualPort, so the location always names the port that was really used.
		return new Location(protocol, host, getActualPort(), path, query);
	}

	public boolean isHttp() {
		return protocol != null && (protocol.equals("http") || protocol.equals("https"));
	}

	public int getResponseStatus() {
		// Returns 0 when there is no response header, or when it is not HttpFields and so has no
		// status line.
		if (responseHeader != null && responseHeader instanceof HttpFields) {
			HttpFields responseHttpHeader = (HttpFields) responseHeader;
			return responseHttpHeader.getResponseStatus();
		}
		return 0;
	}

	public String getResponseProtocolVersion() {
		if (responseHeader != null && responseHeader instanceof HttpFields) {
			HttpFields responseHttpHeader = (HttpFields) responseHeader;
			try {
				return responseHttpHeader.getResponseProtocolVersion();

			} catch (ProxyException pe) {
				return null;
			}
		}
		return null;
	}

	@Override
	public Object clone() {
		try {
			// super.clone copies only the fields, so deepClone then replaces the mutable
			// containers. Setting the parent to null keeps the copy detached from the original's
			// tree.
			Transaction model = (Transaction) super.clone();
			model.deepClone();
			model.setParent(null);
			return model;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Clone Not Supported");
		}
	}

	@Override
	protected void deepClone() {
		super.deepClone();

		// Headers, the referee and message lists, the attributes map and the tag set get their own
		// copies. Body arrays, body stores, certificate lists and TLS lists remain shared with the
		// original.
		if (requestHeader != null) {
			requestHeader = (requestHeader).clone();
		}
		if (responseHeader != null) {
			responseHeader = (responseHeader).clone();
		}
		if (referees != null) {
			referees = new ArrayList<>(referees);
		}
		if (messages != null) {
			messages = new ArrayList<>(messages);
		}
		if (connectionAttributes != null) {
			connectionAttributes = new LinkedHashMap<>(connectionAttributes);
		}
		if (tags != null) {
			tags = new LinkedHashSet<>(tags);
		}
	}

    public Long getDnsDuration() {
        return dnsDuration;
    }

    public void setDnsDuration(Long dnsDuration) {
        this.dnsDuration = dnsDuration;
    }

    public Long getConnectDuration() {
        return connectDuration;
    }

    public void setConnectDuration(Long connectDuration) {
        this.connectDuration = connectDuration;
    }

    public Long getSslDuration() {
        return sslDuration;
    }

    public void setSslDuration(Long sslDuration) {
        this.sslDuration = sslDuration;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

	public Date getRequestBeginTime() {
		return requestBeginTime;
	}

	public void setRequestBeginTime(Date requestBeginTime) {
		this.requestBeginTime = requestBeginTime;
	}

	public Date getRequestCompleteTime() {
		return requestCompleteTime;
	}

	public void setRequestCompleteTime(Date requestCompleteTime) {
		this.requestCompleteTime = requestCompleteTime;
	}

	public Date getResponseBeginTime() {
		return responseBeginTime;
	}

	public void setResponseBeginTime(Date responseBeginTime) {
		this.responseBeginTime = responseBeginTime;
	}

	public Fields getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(Fields requestHeader) {
        this.requestHeader = requestHeader;
    }

	/**
	 * The store is used only when a non-null body fails TransactionBody.fitsInMemory. A null body
	 * clears both the array and the store.
	 */
	public synchronized void setRequestBody(byte[] requestBody) {
		if (requestBody != null && !TransactionBody.fitsInMemory(requestBody)) {
			this.requestBody = null;
			this.requestBodyStore = new TransactionBody(requestBody);

		} else {
			this.requestBody = requestBody;
			this.requestBodyStore = null;
		}
	}

    public Fields getResponseHeader() {
        return responseHeader;
    }

    public void setResponseHeader(Fields responseHeader) {
        this.responseHeader = responseHeader;
    }

	/**
	 * Follows the same store-or-array rule as setRequestBody.
	 */
	public synchronized void setResponseBody(byte[] responseBody) {
		if (responseBody != null && !TransactionBody.fitsInMemory(responseBody)) {
			this.responseBody = null;
			this.responseBodyStore = new TransactionBody(responseBody);

		} else {
			this.responseBody = responseBody;
			this.responseBodyStore = null;
		}
	}

	/**
	 * Get the HTTP method for this transaction.
	 */
    public String getMethod() {
        return scheme;
    }

    public void setMethod(String method) {
        this.scheme = method;
    }

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Returns the port specified in the request, or -1 if no port was specified.
     */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

	/**
	 * Returns the actual socket port that was used for the connection for this transaction
	 */
    public int getActualPort() {
        return actualPort;
    }

    public void setActualPort(int port) {
        this.actualPort = port;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        // Each of the path, query and file setters leaves all three consistent, by rebuilding file
        // or splitting it.
        this.path = path;
        rebuildFile();
    }

	/**
	 * Rebuild the full file value from the path and query fields
	 */
	private void rebuildFile() {
		// Example: path "/p" with query "a=1" gives "/p?a=1". A null path with query "a=1" gives
		// "?a=1", and both null give a null file.
		if (path != null) {
			if (query != null) {
				file = path + "?" + query;

			} else {
				file = path;
			}
		} else if (query != null) {
			file = "?" + query;

		} else {
			file = null;
		}
	}

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
		if (file != null) {
			// Splits at the first '?', so "/s?q=a?b" gives path "/s" and query "q=a?b". The
			// rebuild then produces the same file again.
			int qindx = file.indexOf('?');
			if (qindx != -1) {
				path = file.substring(0, qindx);
				query = file.substring(qindx + 1);
			} else {
				path = file;
				query = null;
			}
		} else {
			path = null;
			query = null;
		}
		rebuildFile();
	}

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
        rebuildFile();
    }

    public void updateParsedRequestFields() throws ParseException, HttpFieldsException {
        // The request header must be a non-null HttpFields, otherwise the cast or isEmpty throws.
        // Empty fields reset every URL field to null, with both ports set to -1.
        HttpFields fields = (HttpFields) getRequestHeader();
        if (fields.isEmpty()) {
            setMethod(null);
            setProtocolVersion(null);
            setProtocol(null);
            setHost(null);
            setPort(-1);
			setActualPort(-1);
            setFile(null);
        } else {
            String method = fields.getRequestMethod();
            setMethod(method);
            setProtocolVersion(fields.getRequestProtocolVersion());

            String requestString = fields.getRequestString();

            if (method.equals("CONNECT")) {
                // Splits at the last colon so that an IPv6 literal stays whole. For "[::1]:8443"
                // this gives host "[::1]" and port 8443. A non-numeric port throws
                // NumberFormatException from parseInt.
                int indx = requestString.lastIndexOf(':');
                if (indx == -1) {
                    throw new ParseException("CONNECT request didn't include a port: " + requestString);
                }

                String host = requestString.substring(0, indx);
                int port = Integer.parseInt(requestString.substring(indx + 1));
                setProtocol("https");
                setHost(host);
                setPort(port);
				setActualPort(port);
                setFile(null);

                // If the CONNECT port equals the default that HttpUtils gives for https, the
                // written port becomes -1, but actualPort keeps the number. An unsupported
                // protocol keeps the port unchanged.
                try {
                    String proto = getProtocol();
                    int defaultPort = HttpUtils.getDefaultPort(proto);
                    if (defaultPort == port) {
                        setPort(-1);
                    }
                } catch (UnsupportedProtocolException pe) {
                    // Unknown protocol: keep the explicit port
                }
            } else {
                URL url;
                // An origin-form target such as "/index.html" is made absolute with the protocol
                // already stored on this transaction and the Host header, so the protocol must be
                // set before this call.
                if (requestString.startsWith("/")) {
                    String urlString = getProtocol() + "://" + fields.getHost() + requestString;
                    try {
                        url = UrlUtil.toURL(urlString);

                    } catch (MalformedURLException mue) {
                        throw new ParseException("Malformed request URL \"" + urlString + "\"");
                    }
                } else {
                    try {
                        url = UrlUtil.toURL(requestString);

                    } catch (MalformedURLException mue) {
                        throw new ParseException("Malformed request URL \"" + requestString + "\"");
                    }
                }

                setProtocol(url.getProtocol());
                setHost(url.getHost());
                int port = url.getPort();
                setPort(port);
				// When the URL has no port, actualPort takes the scheme's default from UrlUtil,
				// while port stays -1.
				if (port < 0) {
					setActualPort(UrlUtil.getPortOrDefault(url));
				} else {
					setActualPort(port);
				}
                setFile(url.getFile());
            }
        }
    }

    /**
     * Return the exception which occurred while executing this Transaction, or null if no exception occurred.
     */
    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Return the size in bytes of this Request, e.g. the Request body.  A getRequestBody() call returning a byte[] of 300 bytes would imply  that this method will return 300.
     */
    public long getRequestSize() {
        return requestSizeLong;
    }

    /**
     * Only the long field is written here, so the deprecated int requestSize is left untouched.
     */
    public void setRequestSize(long i) {
        requestSizeLong = i;
    }

    /**
     * Return the size in bytes of the HTTP headers for this Request.
     */
    public int getRequestHeaderSize() {
        return requestHeaderSize;
    }

    public void setRequestHeaderSize(int i) {
        requestHeaderSize = i;
    }

    /**
     * Return the number of bytes transferred during the SSL handshake for this Request.
     */
    public int getRequestHandshakeSize() {
        return requestHandshakeSize;
    }

    public void setRequestHandshakeSize(int i) {
        requestHandshakeSize = i;
    }

    /**
     * Return the size in bytes of the Response body or zero if a Response was not received.  A getResponseBody() call returning a byte[] of 300 bytes would imply that this method will
     * return 300.
     */
    public long getResponseSize() {
        return responseSizeLong;
    }

    public void setResponseSize(long i) {
        responseSizeLong = i;
    }

    /**
     * Return the size in bytes of the HTTP headers for this Response.
     */
    public int getResponseHeaderSize() {
        return responseHeaderSize;
    }

    public void setResponseHeaderSize(int i) {
        responseHeaderSize = i;
    }

    /**
     * Return the number of bytes transferred during the SSL handshake for this Response.
     */
    public int getResponseHandshakeSize() {
        return responseHandshakeSize;
    }

    public void setResponseHandshakeSize(int i) {
        responseHandshakeSize = i;
    }

    public boolean isRequestBodyDecoded() {
        return requestBodyDecoded;
    }

    public void setRequestBodyDecoded(boolean requestBodyDecoded) {
        this.requestBodyDecoded = requestBodyDecoded;
    }

    public boolean isResponseBodyDecoded() {
        return responseBodyDecoded;
    }

    public void setResponseBodyDecoded(boolean responseBodyDecoded) {
        this.responseBodyDecoded = responseBodyDecoded;
    }

    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(InetAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public ProxyEventStatus getStatus() {
        // A raw value of 0 means no status, because setStatus(null) stores 0.
        return ProxyEventStatus.fromRawValue(status);
    }

    public void setStatus(ProxyEventStatus status) {
        if (status != null) {
            this.status = status.getRawValue();
        } else {
            this.status = 0;
        }
    }

    @Override
    public long getTotalRequestSize() {
        // Adds body, header and handshake bytes. For example 300 + 200 + 0 gives 500.
        return getRequestSize() + getRequestHeaderSize() + getRequestHandshakeSize();
    }

    @Override
    public long getTotalResponseSize() {
        return getResponseSize() + getResponseHeaderSize() + getResponseHandshakeSize();
    }

    @Override
    public long getTotalSize() {
        return getTotalRequestSize() + getTotalResponseSize();
    }

    @Override
    public long getHandshakeSize() {
        return getRequestHandshakeSize() + getResponseHandshakeSize();
    }

    public long getTotalDecodedRequestSize() {
        // Uses the decoded body length, which can trigger a full decode of the body.
        return getDecodedRequestSize() + getRequestHeaderSize() + getRequestHandshakeSize();
    }

    public long getTotalDecodedResponseSize() {
        return getDecodedResponseSize() + getResponseHeaderSize() + getResponseHandshakeSize();
    }

    @Override
    public long getDuration() {
        // The total duration comes from ModelUtils, with 0 as the value given along with this
        // transaction.
        return ModelUtils.computeTotalDuration(this, 0L);
    }

    public static String getStatusDescription(ProxyEventStatus status) {
        // The status must not be null, because a switch on a null enum throws
        // NullPointerException. Several request-header states share one label.
        switch (status) {
            case BEFORE:
                return "Initialising";
            case RECEIVED_REQUEST_FIRST_LINE:
            case RECEIVED_REQUEST_URL:
            case RECEIVED_REQUEST_HEADER:
                return "Sending request header";
            case RESOLVING:
                return "Resolving remote host";
            case CONNECTING:
                return "Connecting to remote host";
            case CONNECTED:
                return "Connected to remote host";
            case RECEIVING_REQUEST_BODY:
                return "Sending request body";
            case RECEIVED_REQUEST_BODY:
                return "Waiting for response";
            case RECEIVED_RESPONSE_HEADER:
                return "Waiting for response body";
            case RECEIVING_RESPONSE_BODY:
                return "Receiving response body";
            case RECEIVED_RESPONSE_BODY:
                return "Received response body";
            case COMPLETE:
                return "Complete";
            case EXCEPTION:
                return "Failed";
            case BLOCKED:
                return "Blocked";
            default:
                return "Unknown";
        }
    }

    @Deprecated
    public static ProxyEventStatus parseStatusDescription(String description) {
        // Reverses getStatusDescription. Each shared label maps back to RECEIVED_REQUEST_HEADER,
        // "Exception" is also accepted as EXCEPTION, and "Unknown" gives null.
        if (description == null) {
            return null;
        }

        if (description.equals("Initialising")) {
            return ProxyEventStatus.BEFORE;
        } else if (description.equals("Sending request header")) {
            return ProxyEventStatus.RECEIVED_REQUEST_HEADER;
        } else if (description.equals("Resolving remote host")) {
            return ProxyEventStatus.RESOLVING;
        } else if (description.equals("Connecting to remote host")) {
            return ProxyEventStatus.CONNECTING;
        } else if (description.equals("Connected to remote host")) {
            return ProxyEventStatus.CONNECTED;
        } else if (description.equals("Sending request body")) {
            return ProxyEventStatus.RECEIVING_REQUEST_BODY;
        } else if (description.equals("Waiting for response")) {
            return ProxyEventStatus.RECEIVED_REQUEST_BODY;
        } else if (description.equals("Waiting for response body")) {
            return ProxyEventStatus.RECEIVED_RESPONSE_HEADER;
        } else if (description.equals("Receiving response body")) {
            return ProxyEventStatus.RECEIVING_RESPONSE_BODY;
        } else if (description.equals("Received response body")) {
            return ProxyEventStatus.RECEIVED_RESPONSE_BODY;
        } else if (description.equals("Complete")) {
            return ProxyEventStatus.COMPLETE;
        } else if (description.equals("Failed") || description.equals("Exception")) {
            return ProxyEventStatus.EXCEPTION;
        } else if (description.equals("Blocked")) {
            return ProxyEventStatus.BLOCKED;
        } else if (description.equals("Unknown")) {
            return null;
        } else {
            // Any text not listed above is rejected rather than mapped to a default.
            throw new IllegalArgumentException("Unrecognized status string: " + description);
        }
    }

    public static String getProgressDescription(ProxyEventStatus status) {
        // Unlike getStatusDescription, this separates receiving from sending the request header.
        // It also throws for an unlisted status instead of returning "Unknown".
        switch (status) {
            case BEFORE:
                return "Initialising\u2026";
            case RECEIVED_REQUEST_FIRST_LINE:
            case RECEIVED_REQUEST_URL:
                return "Receiving request header\u2026";
            case RECEIVED_REQUEST_HEADER:
                return "Sending request header\u2026";
            case RESOLVING:
                return "Resolving remote host\u2026";
            case CONNECTING:
                return "Connecting to remote host\u2026";
            case CONNECTED:
                return "Connected to remote host";
            case RECEIVING_REQUEST_BODY:
                return "Sending request body\u2026";
            case RECEIVED_REQUEST_BODY:
                return "Sent request. Waiting for response\u2026";
            case RECEIVED_RESPONSE_HEADER:
                return "Received response header. Waiting for response body\u2026";
            case RECEIVING_RESPONSE_BODY:
                return "Receiving response body\u2026";
            case RECEIVED_RESPONSE_BODY:
                return "Received response";
            case COMPLETE:
                return "Complete";
            case EXCEPTION:
                return "Failed";
            case BLOCKED:
                return "Blocked";
            default:
                throw new IllegalArgumentException("Unsupported ProxyEventStatus: " + status);
        }
    }

    public synchronized List<Transaction> getReferees() {
        // Returns the live list, so the caller sees later additions. When there are no referees it
        // returns an immutable empty list.
        if (referees != null) {
            return referees;
        } else {
            return Collections.emptyList();
        }
    }

    public synchronized void addReferee(Transaction transaction) {
        if (referees == null) {
            referees = new ArrayList<Transaction>();
        }
        referees.add(transaction);
        // A listener event is fired for each addition. Removal fires one only when the transaction
        // was actually in the list.
        fireModelListenerModelChanged(new ModelEvent(this, transaction, true));
    }

    public synchronized void removeReferee(Transaction transaction) {
        boolean removed = false;
        if (referees != null) {
            removed = referees.remove(transaction);
        }
        if (removed) {
            fireModelListenerModelChanged(new ModelEvent(this, transaction, true));
        }
    }

    public String getDecodedRequestBodyAsString() {
        byte[] body;
        try {
            // If decoding fails, the raw encoded bytes are turned into text instead.
            body = getDecodedRequestBody();
        } catch (IOException e) {
            body = getRequestBody();
        }

        if (body == null) {
            return null;
        }

        // Uses the header's charset, or ISO-8859-1 when there is no header at all. A header
        // without a charset, or with an unsupported charset name, falls back to the platform
        // default.
        String charset = requestHeader != null ? ContentTypes.getCharset(requestHeader) : "ISO-8859-1";
        if (charset != null) {
            try {
                return new String(body, charset);
            } catch (UnsupportedEncodingException e) {
                return new String(body);
            }
        } else {
            return new String(body);
        }
    }

    public String getDecodedResponseBodyAsString() {
        byte[] buf;
        try {
            buf = getDecodedResponseBody();
        } catch (IOException e) {
            buf = getResponseBody();
        }

        if (buf == null) {
            return null;
        }

        // Uses the same charset rules as the request version.
        String charset = responseHeader != null ? ContentTypes.getCharset(responseHeader) : "ISO-8859-1";
        if (charset != null) {
            try {
                return new String(buf, charset);

            } catch (UnsupportedEncodingException e) {
                return new String(buf);
            }
        } else {
            return new String(buf);
        }
    }

	/**
	 * Get any user entered notes associated with this session.
	 */
    public String getNotes() {
        return this.notes;
    }

    /**
	 * Set the user notes associated with this session
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }

	/**
	 * Shortcut method to append to user entered notes associated with this session.  This method causes delimiter characters to be automatically added as appropriate.
	 */
    public void appendNotes(String notes) {
        if (getNotes() == null) {
            setNotes(notes);
        } else {
            // The whole result is trimmed. For example, existing "a" plus "b" gives "a\nb", while
            // existing "" plus "b" gives "b".
            setNotes((getNotes() + "\n" + notes).trim());
        }
    }

	/**
	 * Getter for client address of the Transaction.
	 */
    public InetAddress getClientAddress() {
        return this.clientAddress;
    }

    /**
     * Set the client address of the Transaction.
     */
    public void setClientAddress(InetAddress clientAddress) {
        this.clientAddress = clientAddress;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getClientPort() {
        return clientPort;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    public int getClientLocalPort() {
        return clientLocalPort;
    }

    public void setClientLocalPort(int clientLocalPort) {
        this.clientLocalPort = clientLocalPort;
    }

    public int getRemoteLocalPort() {
        return remoteLocalPort;
    }

    public void setRemoteLocalPort(int remoteLocalPort) {
        this.remoteLocalPort = remoteLocalPort;
    }

	/**
	 * Return the earliest time relating to this transaction.
	 */
    @Override
    public Date getEarliestStartTime() {
        // Equivalent to returning getStartTime, which may be null.
        if (getStartTime() != null) {
            return getStartTime();
        } else {
            return null;
        }
    }

	/**
	 * Return the latest time relating to this transaction.
	 */
	@Override
	public Date getLatestTime() {
		// Falls back through the timestamps from the latest to the earliest, and returns null only
		// when all of them are null.
		if (getEndTime() != null) {
			return getEndTime();

		} else if (getResponseBeginTime() != null) {
			return getResponseBeginTime();

		} else if (getRequestCompleteTime() != null) {
			return getRequestCompleteTime();

		} else if (getRequestBeginTime() != null) {
			return getRequestBeginTime();

		} else {
			return getStartTime();
		}
	}

    public Boolean getKeptAlive() {
        return keptAlive;
    }

    public void setKeptAlive(Boolean keptAlive) {
        this.keptAlive = keptAlive;
    }

    public Boolean getClientKeptAlive() {
        return clientKeptAlive;
    }

    public void setClientKeptAlive(Boolean clientKeptAlive) {
        this.clientKeptAlive = clientKeptAlive;
    }

    public Boolean getTunnel() {
        return tunnel;
    }

    public void setTunnel(Boolean tunnel) {
        this.tunnel = tunnel;
    }

    public Boolean getWebSocket() {
        return webSocket;
    }

    public void setWebSocket(Boolean webSocket) {
        this.webSocket = webSocket;
    }

    public Boolean getWebSocketMessagesDropped() {
        return messagesDropped;
    }

    public String getCipherSuite() {
        return cipherSuite;
    }

    public void setCipherSuite(String cipherSuite) {
        this.cipherSuite = cipherSuite;
    }

    public String getClientCipherSuite() {
        return clientCipherSuite;
    }

    public void setClientCipherSuite(String clientCipherSuite) {
        this.clientCipherSuite = clientCipherSuite;
    }

    public List<String> getClientProposedCipherSuites() {
        return clientProposedCipherSuites;
    }

    public void setClientProposedCipherSuites(List<String> clientProposedCipherSuites) {
        this.clientProposedCipherSuites = clientProposedCipherSuites;
    }

    public List<String> getProposedCipherSuites() {
        return proposedCipherSuites;
    }

    public void setProposedCipherSuites(List<String> proposedCipherSuites) {
        this.proposedCipherSuites = proposedCipherSuites;
    }

    public byte[] getSslSessionID() {
        return sslSessionID;
    }

    public void setSslSessionID(byte[] sslSessionID) {
        this.sslSessionID = sslSessionID;
    }

    public byte[] getClientSslSessionID() {
        return clientSslSessionID;
    }

    public void setClientSslSessionID(byte[] clientSslSessionID) {
        this.clientSslSessionID = clientSslSessionID;
    }

    public byte[] getProposedSslSessionID() {
        return proposedSslSessionID;
    }

    public void setProposedSslSessionID(byte[] proposedSslSessionID) {
        this.proposedSslSessionID = proposedSslSessionID;
    }

    public byte[] getClientProposedSslSessionID() {
        return clientProposedSslSessionID;
    }

    public void setClientProposedSslSessionID(byte[] clientProposedSslSessionID) {
        this.clientProposedSslSessionID = clientProposedSslSessionID;
    }

    public String getSslProtocol() {
        return sslProtocol;
    }

    public void setSslProtocol(String sslProtocol) {
        this.sslProtocol = sslProtocol;
    }

    public String getProposedSslProtocol() {
        return proposedSslProtocol;
    }

    public void setProposedSslProtocol(String proposedSslProtocol) {
        this.proposedSslProtocol = proposedSslProtocol;
    }

    public String getClientSslProtocol() {
        return clientSslProtocol;
    }

    public void setClientSslProtocol(String clientSslProtocol) {
        this.clientSslProtocol = clientSslProtocol;
    }

    public String getClientProposedSslProtocol() {
        return clientProposedSslProtocol;
    }

    public void setClientProposedSslProtocol(String clientProposedSslProtocol) {
        this.clientProposedSslProtocol = clientProposedSslProtocol;
    }

    public String getAlpnProtocol() {
        return alpnProtocol;
    }

    public void setAlpnProtocol(String alpnProtocol) {
        this.alpnProtocol = alpnProtocol;
        // For "h2", every Host among the ancestors is marked as HTTP/2. The walk continues past
        // the first Host up to the root.
        if ("h2".equals(alpnProtocol)) {
            ModelNode node = this;
            while (node != null) {
                node = node.getParent();
                if (node instanceof Host) {
                    ((Host) node).setHttp2(Boolean.TRUE);
                }
            }
        }
    }

    public List<String> getClientProposedAlpnProtocols() {
        return clientProposedAlpnProtocols;
    }

    public void setClientProposedAlpnProtocols(List<String> clientProposedAlpnProtocols) {
        this.clientProposedAlpnProtocols = clientProposedAlpnProtocols;
    }

    public List<String> getProposedAlpnProtocols() {
        return proposedAlpnProtocols;
    }

    public void setProposedAlpnProtocols(List<String> proposedAlpnProtocols) {
        this.proposedAlpnProtocols = proposedAlpnProtocols;
    }

    public List<Certificate> getClientCertificates() {
        return clientCerts;
    }

    public void setClientCertificates(List<Certificate> clientCerts) {
        this.clientCerts = clientCerts;
    }

    public List<Certificate> getServerCertificates() {
        return certs;
    }

    public void setServerCertificates(List<Certificate> certs) {
        this.certs = certs;
    }

    public List<SSLExtension> getClientExtensions() {
        return clientExtensions;
    }

    public void setClientExtensions(List<SSLExtension> clientExtensions) {
        this.clientExtensions = clientExtensions;
    }

    public List<SSLExtension> getServerExtensions() {
        return serverExtensions;
    }

    public void setServerExtensions(List<SSLExtension> serverExtensions) {
        this.serverExtensions = serverExtensions;
    }

    public List<SSLExtension> getClientProposedExtensions() {
        return clientProposedExtensions;
    }

    public void setClientProposedExtensions(List<SSLExtension> clientProposedExtensions) {
        this.clientProposedExtensions = clientProposedExtensions;
    }

    public List<SSLExtension> getProposedExtensions() {
        return proposedExtensions;
    }

    public void setProposedExtensions(List<SSLExtension> proposedExtensions) {
        this.proposedExtensions = proposedExtensions;
    }

    public byte getSslAlert() {
        return sslAlert;
    }

    public void setSslAlert(byte sslAlert) {
        this.sslAlert = sslAlert;
    }

    public Map<String, String> getConnectionAttributes() {
        return connectionAttributes;
    }

    public void setConnectionAttributes(Map<String, String> connectionAttributes) {
        // An existing map is refilled in place, so references already handed out by
        // getConnectionAttributes see the new contents. Passing null then leaves an empty map, not
        // null.
        if (this.connectionAttributes == null) {
            if (connectionAttributes != null) {
                this.connectionAttributes = new LinkedHashMap<>(connectionAttributes);
            }
        } else {
            this.connectionAttributes.clear();
            if (connectionAttributes != null) {
                this.connectionAttributes.putAll(connectionAttributes);
            }
        }
    }

    public void setConnectionAttribute(String key, String value) {
        if (connectionAttributes == null) {
            connectionAttributes = new LinkedHashMap<>();
        }
        connectionAttributes.put(key, value);
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        // The incoming set is copied, so later changes by the caller do not reach this
        // transaction.
        if (tags == null) {
            this.tags = null;
        } else {
            this.tags = new LinkedHashSet<>(tags);
        }
    }

    public void addTag(String tag) {
        if (tags == null) {
            this.tags = new LinkedHashSet<>();
        }
        // Locks the set itself rather than this object while adding the tag.
        synchronized (tags) {
            tags.add(tag);
        }
    }

    public synchronized void addClientWebSocketMessage(WebSocketMessage message) {
        // The counter is bumped even when addWebSocketMessage keeps nothing because of the limit.
        addWebSocketMessage(message);
        if (isControlFrame(message.getType())) {
            ++controlFramesSent;
        } else {
            ++messagesSent;
        }
    }

    public synchronized void addServerWebSocketMessage(WebSocketMessage message) {
        addWebSocketMessage(message);
        if (isControlFrame(message.getType())) {
            ++controlFramesReceived;
        } else {
            ++messagesReceived;
        }
    }

    private boolean isControlFrame(WebSocketMessage.Type type) {
        // CLOSE, PING, PONG and UNKNOWN_CONTROL count as control frames, and every other type
        // counts as a data message.
        switch (type) {
            case CLOSE:
            case PING:
            case PONG:
            case UNKNOWN_CONTROL:
                return true;
            default:
                return false;
        }
    }

    private void addWebSocketMessage(WebSocketMessage message) {
        // A limit of 0 stores nothing and fires no event, and only marks the transaction as having
        // dropped messages.
        if (maxWebSocketMessages == 0) {
            messagesDropped = Boolean.TRUE;

        } else {
            if (messages == null) {
                messages = new LinkedList<WebSocketMessage>();
            }
            messages.add(message);
            if (maxWebSocketMessages >= 0) {
                // Trims the oldest messages first. With a limit of 3, adding a fourth removes the
                // first one and sets messagesDropped.
                while (messages.size() > maxWebSocketMessages) {
                    messages.remove(0);
                    messagesDropped = Boolean.TRUE;
                }
            }

            fireModelListenerModelChanged(new ModelEvent(this));
        }
    }

    public synchronized List<WebSocketMessage> getWebSocketMessages() {
        if (messages == null) {
            return Collections.emptyList();
        } else {
            // Returns a copy, so the caller can iterate it while new messages keep arriving.
            return new ArrayList<WebSocketMessage>(messages);
        }
    }

    public synchronized void collectWebSocketMessages(List<WebSocketMessage> outMessages) {
        if (messages != null) {
            // Appends to the caller's list under this object's lock, without creating a new list.
            outMessages.addAll(messages);
        }
    }

    public int getMessagesSent() {
        return this.messagesSent;
    }

    public int getMessagesReceived() {
        return this.messagesReceived;
    }

    public int getControlFramesSent() {
        return this.controlFramesSent;
    }

    public int getControlFramesReceived() {
        return this.controlFramesReceived;
    }
}
