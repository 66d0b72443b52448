/*
 * Holds the mutable state of one proxied request and response, with a ProxyEventListeners as its
 * source: request line and URL parts, headers, byte counts, timestamps and durations, client,
 * remote and external proxy endpoints, TLS negotiation details, and free-form attributes and tags.
 * Setup begins with initWithClientConnection for a fresh client connection, or initWithTransaction
 * to inherit the client endpoint and default port from an earlier event, and both label the
 * connection in the connection attributes. The URL is held as path and query, and every setter
 * touching path, query or file rebuilds file from them, so the three agree when changed through
 * setters. toString, toURL and toLocation render these parts, and setSslInfo copies TLS details
 * from another event. Almost every field is null, zero or false until a caller sets it, and no
 * method is synchronized.
 */
package com.xk72.proxy;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.net.Location;
import com.xk72.proxy.ssl.SSLExtension;

import java.net.InetAddress;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProxyEvent extends EventObject implements Cloneable {
  private static final long serialVersionUID = -7771798088374968838L;

  /* timing data */
  private Date startTime;
  /**
   * Can be written two ways: setEndTime always overwrites it, while setTransactionEndIfUnset fills
   * it only while it is still null.
   */
  private Date endTime;
  private Date requestBeginTime;
  private Date requestCompleteTime;
  private Date responseBeginTime;

  /* timing data (continued) */
  private Long dnsDuration;
  /**
   * The duration fields are boxed Longs, so null tells a phase that was never timed apart from a
   * measured zero.
   */
  private Long connectDuration;
  private Long sslDuration;
  private Long clientSslDuration;
  private boolean keptAlive;
  private boolean clientKeptAlive;

  /* headers and sizes */
  private Fields requestHeader;
  /**
   * Body sizes are long while header and handshake sizes are int; all of them start at 0.
   */
  private long requestSize;
  private int requestHeaderSize;
  private int requestHandshakeSize; // SSL
  private Fields responseHeader;
  private int responseHeaderSize;
  private int responseHandshakeSize; // SSL
  private long responseSize;

  /* part of originating URL */
  private String host;
  private String originalHost;
  /**
   * Holds -1 when the URL had no port, as toString and getPortOrDefault test for, but as an int
   * field it starts at 0 until setPort runs.
   */
  private int port;
  /**
   * Only rebuildFile ever assigns file, so change path, file or query through their setters to
   * keep the three consistent.
   */
  private String path;
  private String file;
  private String query;
  private String method;
  private String protocol;
  private boolean mapped;
  private Exception exception;

  /* client address and port */
  private InetAddress clientAddress;
  /**
   * The client fields describe the client side socket: initWithClientConnection puts the streams'
   * remote end in clientAddress and clientPort and their local end in the Local pair.
   */
  private InetAddress clientLocalAddress;
  private int clientPort;
  private int clientLocalPort;

  /* remote address and port */
  private int remotePort;
  private int remoteLocalPort;
  private String protocolVersion;
  private InetAddress remoteAddress;

  /* external proxy */
  private String externalProxyProtocol;
  private InetAddress proxyAddress;
  private int proxyPort;

  /**
   * Port to be used if no explicit port is given in the URL.
   * -1 means the default port of the protocol.
   */
  private int defaultPort = -1;

  /**
   * Buffer for receiving data.  May be larger than
   * receivingBufferLength.
   */
  private byte[] receivingBuffer;

  /**
   * Length of valid data in the receivingBuffer
   */
  private int receivingBufferLength;

  /**
   * Keys may be any object and values may be null; the map is final and never replaced, so a copy
   * made by clone shares this same map and attributes set on either are seen by both.
   */
  private final Map<Object, Object> attributes = new HashMap<>();
  /**
   * Null until setStatus is called; ProxyEventStatus.before can then compare how far the event has
   * progressed.
   */
  private ProxyEventStatus status;
  private boolean requestBodyDecoded;
  private boolean responseBodyDecoded;
  /**
   * These three flags are one-way: their setters take no argument and only set true, so once
   * requested they cannot be cleared on this event.
   */
  private boolean wantResponseBodyDecoded;
  private boolean bufferResponseBody;
  private boolean bufferRequestBody;

  private boolean tunnel;
  private boolean webSocket;

  // SSL extras
  private String cipherSuite;
  private String clientCipherSuite;
  private String sslProtocol;
  private String proposedSslProtocol;
  private String clientSslProtocol;
  private String clientProposedSslProtocol;
  /**
   * Session ID arrays and the lists below are stored and returned by reference, and setSslInfo
   * shares the same objects between events.
   */
  private byte[] sslSessionID;
  private byte[] clientSslSessionID;
  private byte[] proposedSslSessionID;
  private byte[] clientProposedSslSessionID;
  private String alpnProtocol;
  private List<String> proposedCipherSuites;
  private List<String> clientProposedCipherSuites;
  private List<String> proposedAlpnProtocols;
  private List<String> clientProposedAlpnProtocols;
  private List<Certificate> clientCerts, certs;
  private List<SSLExtension> clientProposedExtensions;
  private List<SSLExtension> clientExtensions;
  private List<SSLExtension> proposedExtensions;
  private List<SSLExtension> serverExtensions;
  /**
   * Stays 0 until set; setSslInfo copies it along with the other handshake details.
   */
  private byte sslAlert;

  /**
   * Created lazily by setConnectionAttribute, so it stays null for an event that never recorded
   * one; iteration follows first-insertion order.
   */
  private Map<String, String> connectionAttributes;
  /**
   * Created lazily by addTag and null until the first tag is added.
   */
  private Set<String> tags;

  public static final String NOTES_ATTRIBUTE = "com.xk72.charles.NOTES";

  /**
   * Set only by the two init methods, so it is null before either is called.
   */
  private Connection connection;

  /**
   * EventObject rejects a null source with IllegalArgumentException; every other field keeps its
   * default until set.
   */
  public ProxyEvent(ProxyEventListeners source) {
    super(source);
  }

  /**
   * Takes the client endpoint from the connection's streams; host, port and URL parts are not
   * touched here and are left for later setters.
   */
  public void initWithClientConnection(Connection connection, ConnectionStreams connectionStreams) {
    this.connection = connection;

    setClientAddress(connectionStreams.getRemoteAddress());
    setClientPort(connectionStreams.getRemotePort());
    setClientLocalAddress(connectionStreams.getLocalAddress());
    setClientLocalPort(connectionStreams.getLocalPort());

    // Labels the connection by identity hash, giving "#" followed by a number, so events on the
    // same Connection object show the same label; identity hashes are not guaranteed unique.
    setConnectionAttribute("Client Connection", "#" + System.identityHashCode(this.connection));
  }

  /**
   * Copies only the client endpoint and default port from the earlier event; URL, headers, timing
   * and TLS details stay unset, and the label below comes from the connection argument, not from
   * the transaction's own connection.
   */
  public void initWithTransaction(Connection connection, ProxyEvent transaction) {
    this.connection = connection;

    setClientAddress(transaction.getClientAddress());
    setClientPort(transaction.getClientPort());
    setClientLocalAddress(transaction.getClientLocalAddress());
    setClientLocalPort(transaction.getClientLocalPort());
    setDefaultPort(transaction.getDefaultPort());

    setConnectionAttribute("Client Connection", "#" + System.identityHashCode(this.connection));
  }

  public Connection getConnection() {
    return connection;
  }

  @Override
  public String toString() {
    StringBuffer s = new StringBuffer();

    if (method != null) {
      s.append(method);
      s.append(" ");
    }

    if (protocol != null) {
      s.append(protocol);
      s.append("://");
    }

    s.append(host);

    if (port != -1) {
      s.append(":");
      s.append(port);
    }

    if (file != null)
      s.append(file);

    return s.toString();
  }

  /**
   * Return a URL for the state of this event.
   */
  public URL toURL() {
    // Passes the raw port, which may be -1, and substitutes an empty string for a null file so
    // events without a path still build a URL.
    return UrlUtil.buildURL(protocol, host, port, file != null ? file : "");
  }

  /**
   * Return a Location for the state of this event.
   */
  public Location toLocation() {
    // Unlike toURL, this resolves the port through getPortOrDefault and passes path and query
    // separately rather than the combined file.
    return new Location(protocol, host, getPortOrDefault(), path, query);
  }

  @Override
  public Object clone() {
    // Object.clone makes a shallow copy: dates, headers, arrays, lists, the attributes map, tags
    // and connection attributes are shared with the original, not duplicated.
    try {
      return super.clone();
    } catch (CloneNotSupportedException cne) {
      throw new RuntimeException("ProxyTransactionEvent could not clone itself: " + cne);
    }
  }

  /**
   * Returns the port from the URL if set
   * otherwise the default port.
   */
  public int getPortOrDefault() {
    // With port -1 and default 443 this returns 443; with port 8080 it returns 8080 whatever the
    // default; if both are -1 the result is -1.
    int port = getPort();
    if (port != -1)
      return port;
    else
      return getDefaultPort();
  }

  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  /**
   * Keeps the first end time recorded: a second call leaves the earlier value, though setEndTime
   * can still overwrite it.
   */
  public void setTransactionEndIfUnset(Date serverDisconnectTime) {
    if (endTime == null) {
      endTime = serverDisconnectTime;
    }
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

  public Fields getResponseHeader() {
    return responseHeader;
  }

  public void setResponseHeader(Fields responseHeader) {
    this.responseHeader = responseHeader;
  }

  /**
   * Hostname to connect to.
   */
  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  /**
   * The host used for the client without any mapping replacement.
   */
  public String getOriginalHost() {
    return originalHost;
  }

  public void setOriginalHost(String originalHost) {
    this.originalHost = originalHost;
  }

  /**
   * The port given in the URL.  To get the port including the
   * default use <code>getPortOrDefault</code>
   *
   * @return may be -1 if no port was specified in URL.
   */
  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public boolean isMapped() {
    return mapped;
  }

  public void setMapped(boolean mapped) {
    this.mapped = mapped;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
    // Recomputes file so it pairs the new path with the existing query.
    rebuildFile();
  }

  /**
   * Path "/a" with query "x=1" gives "/a?x=1"; a null path with that query gives "?x=1"; path "/a"
   * with an empty query gives "/a?", since only null drops the question mark; both null give null.
   */
  private void rebuildFile() {
    if (path != null) {
      if (query != null)
        file = path + "?" + query;
      else
        file = path;
    } else if (query != null) {
      file = "?" + query;
    } else
      file = null;
  }

  public String getFile() {
    return file;
  }

  public void setFile(String file) {
    if (file != null) {
      // Splits at the first question mark, so "/a?b?c" gives path "/a" and query "b?c", and "/a?"
      // gives an empty, non-null query.
      int index = file.indexOf('?');
      if (index != -1) {
        path = file.substring(0, index);
        query = file.substring(index + 1);
      } else {
        path = file;
        query = null;
      }
    } else {
      path = null;
      query = null;
    }

    // Rebuilding from the split parts reproduces the given string, while a null file clears both
    // path and query.
    rebuildFile();
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
    // Keeps file in step; for example, path "/a" with query set to null turns file back into "/a".
    rebuildFile();
  }

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public Exception getException() {
    return exception;
  }

  public void setException(Exception exception) {
    this.exception = exception;
  }

  public InetAddress getClientAddress() {
    return clientAddress;
  }

  public void setClientAddress(InetAddress clientAddress) {
    this.clientAddress = clientAddress;
  }

  public String getProtocolVersion() {
    return protocolVersion;
  }

  public void setProtocolVersion(String protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  public InetAddress getRemoteAddress() {
    return remoteAddress;
  }

  public void setRemoteAddress(InetAddress remoteAddress) {
    this.remoteAddress = remoteAddress;
  }

  public String getExternalProxyProtocol() {
    return externalProxyProtocol;
  }

  public void setExternalProxyProtocol(String externalProxyProtocol) {
    this.externalProxyProtocol = externalProxyProtocol;
  }

  public InetAddress getProxyAddress() {
    return proxyAddress;
  }

  public void setProxyAddress(InetAddress proxyAddress) {
    this.proxyAddress = proxyAddress;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  public int getDefaultPort() {
    return defaultPort;
  }

  public void setDefaultPort(int defaultPort) {
    this.defaultPort = defaultPort;
  }

  public long getRequestSize() {
    return requestSize;
  }

  public void setRequestSize(long requestSize) {
    this.requestSize = requestSize;
  }

  public long getResponseSize() {
    return responseSize;
  }

  public void setResponseSize(long responseSize) {
    this.responseSize = responseSize;
  }

  public byte[] getReceivingBuffer() {
    return receivingBuffer;
  }

  public void setReceivingBuffer(byte[] receivingBuffer) {
    this.receivingBuffer = receivingBuffer;
  }

  public int getReceivingBufferLength() {
    return receivingBufferLength;
  }

  public void setReceivingBufferLength(int receivingBufferLength) {
    this.receivingBufferLength = receivingBufferLength;
  }

  /**
   * Returns null both for an absent key and for a key stored with a null value, as HashMap allows
   * null values.
   */
  public Object getAttribute(Object key) {
    return attributes.get(key);
  }

  public void setAttribute(Object key, Object value) {
    attributes.put(key, value);
  }

  public void removeAttribute(Object key) {
    attributes.remove(key);
  }

  /**
   * A stored List is returned as the live object, any other single value is wrapped in an
   * immutable one-element list, and an absent or null value gives null rather than an empty list.
   */
  public List<?> getListAttribute(Object key) {
    Object attr = getAttribute(key);

    if (attr != null) {
      if (attr instanceof List) {
        return (List<?>) attr;
      }
      return Collections.singletonList(attr);
    } else {
      return null;
    }
  }

  /**
   * Grows an attribute from one value into a list: adding "a", "b" and "c" stores "a", then a new
   * ArrayList [a, b], then [a, b, c].
   */
  public void addToListAttribute(Object key, Object value) {
    Object attr = getAttribute(key);

    if (attr != null) {
      // A List placed there by setAttribute is appended to directly, so it must be mutable, or
      // this add throws UnsupportedOperationException.
      if (attr instanceof List) {
        ((List<Object>) attr).add(value);
      } else {
        List<Object> newList = new ArrayList<>();
        newList.add(attr);
        newList.add(value);
        setAttribute(key, newList);
      }
    } else {
      // An attribute stored as null counts as absent, so the new value simply takes its place.
      setAttribute(key, value);
    }
  }

  public int getResponseHeaderSize() {
    return responseHeaderSize;
  }

  public void setResponseHeaderSize(int responseHeaderSize) {
    this.responseHeaderSize = responseHeaderSize;
  }

  public int getRequestHeaderSize() {
    return requestHeaderSize;
  }

  public void setRequestHeaderSize(int requestHeaderSize) {
    this.requestHeaderSize = requestHeaderSize;
  }

  public int getResponseHandshakeSize() {
    return responseHandshakeSize;
  }

  public void setResponseHandshakeSize(int responseHandshakeSize) {
    this.responseHandshakeSize = responseHandshakeSize;
  }

  public int getRequestHandshakeSize() {
    return requestHandshakeSize;
  }

  public void setRequestHandshakeSize(int requestHandshakeSize) {
    this.requestHandshakeSize = requestHandshakeSize;
  }

  public ProxyEventStatus getStatus() {
    return status;
  }

  public void setStatus(ProxyEventStatus status) {
    this.status = status;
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

  public boolean isWantResponseBodyDecoded() {
    return wantResponseBodyDecoded;
  }

  public void setWantResponseBodyDecoded() {
    this.wantResponseBodyDecoded = true;
  }

  public boolean isBufferResponseBody() {
    return bufferResponseBody;
  }

  public void setBufferResponseBody() {
    this.bufferResponseBody = true;
  }

  public boolean isBufferRequestBody() {
    return bufferRequestBody;
  }

  public void setBufferRequestBody() {
    this.bufferRequestBody = true;
  }

  public int getClientPort() {
    return clientPort;
  }

  public void setClientPort(int clientPort) {
    this.clientPort = clientPort;
  }

  public int getRemotePort() {
    return remotePort;
  }

  public void setRemotePort(int remotePort) {
    this.remotePort = remotePort;
  }

  public InetAddress getClientLocalAddress() {
    return clientLocalAddress;
  }

  public void setClientLocalAddress(InetAddress clientLocalAddress) {
    this.clientLocalAddress = clientLocalAddress;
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

  public Long getClientSslDuration() {
    return clientSslDuration;
  }

  public void setClientSslDuration(Long clientSslDuration) {
    this.clientSslDuration = clientSslDuration;
  }

  public boolean isKeptAlive() {
    return keptAlive;
  }

  public void setKeptAlive(boolean keptAlive) {
    this.keptAlive = keptAlive;
  }

  public boolean isClientKeptAlive() {
    return clientKeptAlive;
  }

  public void setClientKeptAlive(boolean clientKeptAlive) {
    this.clientKeptAlive = clientKeptAlive;
  }

  public boolean isTunnel() {
    return tunnel;
  }

  public void setTunnel(boolean tunnel) {
    this.tunnel = tunnel;
  }

  public boolean isWebSocket() {
    return webSocket;
  }

  public void setWebSocket(boolean isWebSocket) {
    this.webSocket = isWebSocket;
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

  public void setClientProposedSslProtocol(String clientProposedtSslProtocol) {
    this.clientProposedSslProtocol = clientProposedtSslProtocol;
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

  /**
   * Returns the live map, or null when no connection attribute has been set yet.
   */
  public Map<String, String> getConnectionAttributes() {
    return connectionAttributes;
  }

  /**
   * Setting an existing key again replaces its value but keeps its original position in the
   * LinkedHashMap order.
   */
  public void setConnectionAttribute(String key, String value) {
    if (connectionAttributes == null) {
      connectionAttributes = new LinkedHashMap<>();
    }
    connectionAttributes.put(key, value);
  }

  /**
   * Returns the live set, or null until addTag is first called.
   */
  public Set<String> getTags() {
    return tags;
  }

  /**
   * Duplicate tags are ignored by the set, and tags iterate in the order they were first added.
   */
  public void addTag(String tag) {
    if (tags == null)
      tags = new LinkedHashSet<>();
    tags.add(tag);
  }

  public String getAlpnProtocol() {
    return alpnProtocol;
  }

  public void setAlpnProtocol(String alpnProtocol) {
    this.alpnProtocol = alpnProtocol;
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

  /**
   * Copies TLS negotiation details from another event by reference, so lists, certificates and
   * session ID arrays end up shared. It copies neither sslDuration, clientSslDuration nor the
   * handshake sizes, and it overwrites each copied field even when the source holds null.
   */
  public void setSslInfo(ProxyEvent existingEvent) {
    setCipherSuite(existingEvent.getCipherSuite());
    setClientProposedCipherSuites(existingEvent.getClientProposedCipherSuites());
    setClientCipherSuite(existingEvent.getClientCipherSuite());
    setProposedCipherSuites(existingEvent.getProposedCipherSuites());

    setSslSessionID(existingEvent.getSslSessionID());
    setClientSslSessionID(existingEvent.getClientSslSessionID());
    setProposedSslSessionID(existingEvent.getProposedSslSessionID());
    setClientProposedSslSessionID(existingEvent.getClientProposedSslSessionID());

    setSslProtocol(existingEvent.getSslProtocol());
    setProposedSslProtocol(existingEvent.getProposedSslProtocol());
    setClientSslProtocol(existingEvent.getClientSslProtocol());
    setClientProposedSslProtocol(existingEvent.getClientProposedSslProtocol());
    setAlpnProtocol(existingEvent.getAlpnProtocol());
    setClientProposedAlpnProtocols(existingEvent.getClientProposedAlpnProtocols());
    setProposedAlpnProtocols(existingEvent.getProposedAlpnProtocols());

    setServerCertificates(existingEvent.getServerCertificates());
    setClientCertificates(existingEvent.getClientCertificates());

    setClientProposedExtensions(existingEvent.getClientProposedExtensions());
    setClientExtensions(existingEvent.getClientExtensions());
    setProposedExtensions(existingEvent.getProposedExtensions());
    setServerExtensions(existingEvent.getServerExtensions());

    setSslAlert(existingEvent.getSslAlert());
  }
}
