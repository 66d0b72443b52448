/*
 * Decides whether an outgoing connection should go through a configured external proxy, opens
 * direct, external-proxy or SOCKS connections, and passes proxy lifecycle events on to registered
 * listeners. shouldUseProxy applies shouldUseProxyRules to the stored ExternalProxyMap.
 * connectViaExternalProxy and connectViaSocks resolve the proxy host with the current HostResolver
 * and end in createConnection, which subclasses may override; SocksRelay calls back into it for
 * the SOCKS hop. Each event method sets the event's status before notifying listeners in
 * registration order. The listener list is copy-on-write: add and remove are synchronized and
 * replace it, so the notification loops need no lock.
 */
package com.xk72.proxy.server;

import com.xk72.dns.DnsResolver;
import com.xk72.dns.HostResolver;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.AuthScheme;
import com.xk72.proxy.Connection;
import com.xk72.proxy.DirectSocket;
import com.xk72.proxy.ExternalProxyMap;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyAuthHost;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventListeners;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ProxyListener;
import com.xk72.proxy.ProxySettings;
import com.xk72.proxy.address.IpAddresses;
import com.xk72.proxy.socks.SocksProxyClient;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Pattern;

abstract public class AbstractProxyDispatcher implements ProxyAuthHost,
		ProxyEventListeners {
	protected ProxySettings proxySettings; // note, could be null
	protected HostResolver resolver;
	/**
	 * Set through setExternalProxyMap; when null, shouldUseProxy returns false, but
	 * connectViaSocks, connectViaExternalProxy and getAuthScheme read it without a check, so it
	 * must be set before they are called.
	 */
	private ExternalProxyMap externalProxies;
	// note, this can only be replaced by synchronized calls to
	// add/removeListener
	private transient ArrayList<ProxyListener> listeners = new ArrayList<ProxyListener>();
	/**
	 * Matches the whole string: "localhost" with an optional trailing dot (any case), "127.0.0."
	 * plus one to three digits, or a bracketed IPv6 ::1 written as "[::1]", "[0:0::1]" up to
	 * "[0:0:0:0:0:0::1]", or "[0:0:0:0:0:0:0:1]"; an address with a port, or an unbracketed "::1",
	 * does not match.
	 */
	private static final Pattern loopbackPattern = Pattern.compile(
			"^(localhost\\.?|127\\.0\\.0\\.[0-9]{1,3}|"
					+ "\\[(((0\\:){7})|((0\\:){1,6}\\:)|(\\:\\:))1\\])$",
			Pattern.CASE_INSENSITIVE);

	public AbstractProxyDispatcher() {
		// Used to resolve proxy host names; setDNSResolver replaces it.
		resolver = new DnsResolver(); // default
	}

	@Override
	public void dispose() {
	}

	@Override
	protected void finalize() throws Throwable {
		// Runs dispose on collection too, so cleanup in subclass overrides such as
		// ThrottledProxy's throttle stopping still happens.
		dispose();
		super.finalize();
	}

	@Override
	public boolean shouldUseProxy(String host, InetAddress remoteAddress,
			String proto) {
		// Subclasses can call shouldUseProxyRules directly with another map.
		return shouldUseProxyRules(host, remoteAddress, proto,
				externalProxies);
	}

	/**
	 * Returns true only when an active proxy exists for proto and no exclusion applies, checked in
	 * order: ".charles" host, loopback target with a non-loopback proxy, the bypass-loopback
	 * option, then the bypass locations; any exclusion returns false.
	 */
	protected boolean shouldUseProxyRules(String host,
			InetAddress remoteAddress, String proto,
			ExternalProxyMap externalProxies) {
		if (externalProxies != null) {
			AuthScheme proxy = externalProxies.getProxy(proto);
			if (proxy != null && proxy.isActive()) {
				// Host names ending in ".charles" always stay direct.
				if (host != null && host.endsWith(".charles"))
					return false;
				// a loopback target only goes to the external proxy when
				// that proxy is itself on the loopback address
				if (remoteAddress != null
						&& remoteAddress.isLoopbackAddress()
						&& !resolvesToLoopback(proxy))
					return false;
				// Without a resolved address, loopback is judged from the host text through
				// loopbackPattern; with one, from the address itself.
				if (externalProxies.isBypassLoopback()
						&& ((remoteAddress == null && isLoopbackHost(host)) || (remoteAddress != null && remoteAddress
								.isLoopbackAddress())))
					return false;
				if (externalProxies.getBypassLocations() != null) {
					String checkHost;
					// With a resolved address the bypass list is matched against its IP text
					// rather than the host name; the brackets are kept only when
					// IpAddresses.isBracketedIpv6 accepts the bracketed form.
					if (remoteAddress == null)
						checkHost = host;
					else {
						String ipAddress = remoteAddress.getHostAddress();
						String bracketedAddress = "[" + ipAddress + "]";
						if (IpAddresses.isBracketedIpv6(bracketedAddress)) {
							checkHost = bracketedAddress;
						} else {
							checkHost = ipAddress;
						}
					}
					if (LocationMatcher.matches(new Location(proto, checkHost),
							externalProxies.getBypassLocations())) {
						return false;
					} else {
						return true;
					}
				} else
					return true;
			}
		}
		// No map, or no active proxy for proto, means connect directly.
		return false;
	}

	protected static boolean isLoopbackHost(String host) {
		// host must be non-null; Pattern.matcher throws NullPointerException on null.
		return loopbackPattern.matcher(host).matches();
	}

	/**
	 * A proxy host that fails to resolve counts as non-loopback, so a loopback target then stays
	 * direct.
	 */
	private boolean resolvesToLoopback(AuthScheme proxy) {
		try {
			return (resolver.resolve(proxy.getHost()).isLoopbackAddress());
		} catch (UnknownHostException ex) {
			return false;
		}
	}

	public DirectSocket connectViaSocks(String proto, InetAddress remoteAddress,
			String host, int port) throws IOException {
		// SOCKS always uses the "socks" entry whatever proto is, and it must be configured.
		// SocksRelay opens its socket to the SOCKS server through createConnection, so subclass
		// connection behaviour applies to that hop.
		AuthScheme scheme = externalProxies.getProxy("socks");
		SocksProxyClient client = new SocksRelay(this, getResolver().resolve(
				scheme.getHost()), scheme.getPort());
		// Credentials are passed only when the scheme requires authentication.
		if (scheme.isRequiresAuthentication()) {
			client.setUsername(scheme.getUsername());
			client.setPassword(scheme.getPassword());
		}
		return client.connect(proto, remoteAddress, host, port);
	}

	public DirectSocket connectViaExternalProxy(String proto, String host,
			int port) throws IOException {
		AuthScheme proxy = externalProxies.getProxy(proto);
		if (proxy != null && proxy.isActive()) {
			return connectThroughExternalProxy(proto, host, port, proxy);
		} else {
			throw new IOException(
					"Attempted to connect to external proxy for protocol \""
							+ proto + "\" but no external proxy configured");
		}
	}

	/**
	 * The returned socket connects to the proxy's own host and port; the target host and port are
	 * given so overrides can use them.
	 */
	protected DirectSocket connectThroughExternalProxy(String proto,
			String host, int port, AuthScheme proxy) throws IOException {
		return createConnection(proto, getResolver().resolve(proxy.getHost()),
				proxy.getHost(), proxy.getPort());
	}

	/**
	 * The base version opens a plain socket to remoteAddress and port and ignores protocol and
	 * host; ThrottledProxy overrides it to choose a throttled socket.
	 */
	public DirectSocket createConnection(String protocol,
			InetAddress remoteAddress, String host, int port)
			throws IOException {
		return new DirectSocket(remoteAddress, port);
	}

	@Override
	public AuthScheme getAuthScheme(String proto) {
		return externalProxies.getProxy(proto);
	}

	@Override
	public void setExternalProxyMap(ExternalProxyMap proxies) {
		this.externalProxies = proxies;
	}

	@Override
	public ProxySettings getProxySettings() {
		return proxySettings;
	}

	@Override
	public void setProxySettings(ProxySettings proxySettings) {
		this.proxySettings = proxySettings;
	}

	@Override
	public HostResolver getResolver() {
		return resolver;
	}

	@Override
	public void setDNSResolver(HostResolver resolver) {
		this.resolver = resolver;
	}

	@Override
	public synchronized void addListener(ProxyListener listener) {
		// Copy, change, then publish, so loops already iterating keep their old list.
		ArrayList<ProxyListener> newList = new ArrayList<ProxyListener>(
				listeners);
		newList.add(listener);
		listeners = newList;
	}

	@Override
	public synchronized void removeListener(ProxyListener listener) {
		ArrayList<ProxyListener> newList = new ArrayList<ProxyListener>(
				listeners);
		// ArrayList.remove drops only the first equal entry, so a listener added twice needs two
		// removals.
		newList.remove(listener);
		listeners = newList;
	}

	@Override
	public void addConnection(Connection connection) {
		// Connection notifications leave no event status to set.
		for (ProxyListener listener : listeners) {
			listener.connectionEstablished(connection);
		}
	}

	@Override
	public void removeConnection(Connection ioHandler) {
		for (ProxyListener listener : listeners) {
			listener.connectionTerminated(ioHandler);
		}
	}

	@Override
	public void eventStarted(ProxyEvent event) {
		event.setStatus(ProxyEventStatus.BEFORE);
		for (ProxyListener listener : listeners) {
			listener.transactionConnect(event);
		}
	}

	@Override
	public void eventHostSet(ProxyEvent event)
			throws ProxyException {
		event.setStatus(ProxyEventStatus.RECEIVED_REQUEST_FIRST_LINE);
		// A listener's exception leaves this loop, so later listeners are not notified, while the
		// status set above remains.
		for (ProxyListener listener : listeners) {
			listener.receivedRequestAddress(event);
		}
	}

	@Override
	public void eventRequestParsed(ProxyEvent event) throws ProxyException {
		event.setStatus(ProxyEventStatus.RECEIVED_REQUEST_URL);
		for (ProxyListener listener : listeners) {
			listener.receivedRequestURL(event);
		}
	}

	@Override
	public void fireReceivedRequestHeader(ProxyEvent event)
			throws ProxyAbortException, ProxyDenyException {
		event.setStatus(ProxyEventStatus.RECEIVED_REQUEST_HEADER);
		for (ProxyListener listener : listeners) {
			listener.receivedRequestHeader(event);
		}
	}

	@Override
	public void fireReceivedRequest(ProxyEvent event) throws ProxyException {
		event.setStatus(ProxyEventStatus.RECEIVED_REQUEST_BODY);
		for (ProxyListener listener : listeners) {
			listener.receivedRequest(event);
		}
	}

	@Override
	public void fireRequestData(ProxyEvent event, byte[] data, int len)
			throws ProxyException {
		event.setStatus(ProxyEventStatus.RECEIVING_REQUEST_BODY);
		for (ProxyListener listener : listeners) {
			listener.receivingRequestBody(event, data, len);
		}
	}

	@Override
	public void eventResponseStarted(ProxyEvent event) {
		event.setStatus(ProxyEventStatus.RECEIVED_RESPONSE_HEADER);
		for (ProxyListener listener : listeners) {
			listener.receivedResponseHeader(event);
		}
	}

	@Override
	public void fireResponseData(ProxyEvent event, byte[] data, int len)
			throws ProxyException {
		event.setStatus(ProxyEventStatus.RECEIVING_RESPONSE_BODY);
		for (ProxyListener listener : listeners) {
			listener.receivingResponseBody(event, data, len);
		}
	}

	@Override
	public void eventResponseFinished(ProxyEvent event) throws ProxyException {
		event.setStatus(ProxyEventStatus.RECEIVED_RESPONSE_BODY);
		for (ProxyListener listener : listeners) {
			listener.receivedResponse(event);
		}
	}

	@Override
	public void eventResponseHeaderSent(ProxyEvent event) {
		// Marks the event as receiving the request body while telling listeners a WebSocket is
		// established.
		event.setStatus(ProxyEventStatus.RECEIVING_REQUEST_BODY);
		for (ProxyListener listener : listeners) {
			listener.webSocketEstablished(event);
		}
	}

	@Override
	public void fireReceivingRequestWebSocketMessage(ProxyEvent event,
			WebSocketMessage message) throws ProxyException {
		event.setStatus(ProxyEventStatus.RECEIVING_REQUEST_BODY);
		for (ProxyListener listener : listeners) {
			listener.receivingRequestWebSocketMessage(event, message);
		}
	}

	@Override
	public void fireReceivingResponseWebSocketMessage(ProxyEvent event,
			WebSocketMessage message) throws ProxyException {
		event.setStatus(ProxyEventStatus.RECEIVING_RESPONSE_BODY);
		for (ProxyListener listener : listeners) {
			listener.receivingResponseWebSocketMessage(event, message);
		}
	}

	@Override
	public void fireRequestWebSocketMessageParsingAborted(ProxyEvent event)
			throws ProxyException {
		// This one leaves the event's status as it was.
		for (ProxyListener listener : listeners) {
			listener.requestWebSocketMessageParsingAborted(event);
		}
	}

	@Override
	public void fireResponseWebSocketMessageParsingAborted(ProxyEvent event)
			throws ProxyException {
		event.setStatus(ProxyEventStatus.RECEIVING_RESPONSE_BODY);
		for (ProxyListener listener : listeners) {
			listener.responseWebSocketMessageParsingAborted(event);
		}
	}

	@Override
	public void eventCompleted(ProxyEvent event) {
		event.setStatus(ProxyEventStatus.COMPLETE);
		for (ProxyListener listener : listeners) {
			listener.transactionComplete(event);
		}
	}

	@Override
	public void fireTransactionException(ProxyEvent event) {
		event.setStatus(ProxyEventStatus.EXCEPTION);
		for (ProxyListener listener : listeners) {
			listener.transactionException(event);
		}
	}

	@Override
	public void fireTransactionBlocked(ProxyEvent event) {
		event.setStatus(ProxyEventStatus.BLOCKED);
		for (ProxyListener listener : listeners) {
			listener.transactionBlocked(event);
		}
	}

	@Override
	public void eventEnded(ProxyEvent event) {
		// Ending an event marks it EXCEPTION and asks listeners to cancel the transaction.
		event.setStatus(ProxyEventStatus.EXCEPTION);
		for (ProxyListener listener : listeners) {
			listener.cancelTransaction(event);
		}
	}

	@Override
	public void fireResolvingRemote(ProxyEvent event) {
		event.setStatus(ProxyEventStatus.RESOLVING);
		for (ProxyListener listener : listeners) {
			listener.resolvingRemote(event);
		}
	}

	@Override
	public void fireConnectingToRemote(ProxyEvent event) {
		event.setStatus(ProxyEventStatus.CONNECTING);
		for (ProxyListener listener : listeners) {
			listener.connectingToRemote(event);
		}
	}

	@Override
	public void fireConnectedToRemote(ProxyEvent event) {
		event.setStatus(ProxyEventStatus.CONNECTED);
		for (ProxyListener listener : listeners) {
			listener.connectedToRemote(event);
		}
	}
}
