/*
 * Opens the TLS leg from the proxy to the server over the connection's existing transport.
 * attachCertificateInfo decides whether the connection is TLS-proxied and then tries
 * configurations from SSLSocketConfigurationGenerator until one handshake succeeds.
 * connectWithConfig puts record-parsing streams between the transport and the SSLSocket, so both
 * handshake parsers fill in the event while the handshake runs. On success the socket and HTTP
 * streams are replaced by ones over TLS, and isHandshakeDone can block until the completion
 * listener fires.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.CertificateInfo;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.HttpUtils;
import com.xk72.proxy.io.CombinedSocket;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.server.AbstractProxyDispatcher;

import lombok.SneakyThrows;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket which handles a two-way SSL connection to a server.
 */
public class SSLRemoteConnection extends ConnectRemoteConnection {

	static final Logger log = Logger.getLogger("com.xk72.proxy.ssl.SSLRemoteConnection");

	/**
	 * Reflective lookup of a cached session by host and port. It stays null if the static block
	 * fails, and getCachedSessionId then returns null.
	 */
	private static Method sessionLookupMethod = null;

	static {
		try {
			Class<?> impl = Class.forName("sun.security.ssl.SSLSessionContextImpl");
			sessionLookupMethod = impl.getDeclaredMethod("get", String.class, int.class);
			sessionLookupMethod.setAccessible(true);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set by attachCertificateInfo, and read by isForOtherTarget to decide which events this
	 * connection serves.
	 */
	private boolean sslProxied;

	/**
	 * Replaced on each handshake attempt, so isHandshakeDone waits on the most recent one.
	 */
	private HandshakeCompletionListener handshakeListener;

	Certificate[] peerCertificates;

	/**
	 * Create a new SSL socket using the in/out from the given proxy.
	 *
	 * @param parentProxy the parent proxy
	 */
	public SSLRemoteConnection(AbstractProxyDispatcher parentProxy) {
		super(parentProxy);
	}

	/**
	 * Returns the peer certificates provided by this connection.
	 *
	 * @return peer certificates
	 */
	public Certificate[] getPeerCertificates() {
		return peerCertificates;
	}

	/**
	 * Returns true if the SSL handshake is done for this connection.
	 *
	 * @return true if the handshake is done
	 */
	public boolean isHandshakeDone() {
		// Blocks until the listener sees completion, so it only ever returns true; with no attempt
		// made yet it returns true at once.
		return handshakeListener != null ? handshakeListener.awaitHandshake() : true;
	}

	/**
	 * @return true if the connection is TLS-proxied
	 */
	public boolean isSslProxied() {
		return sslProxied;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean isForOtherTarget(ProxyEvent e) {
		// An event whose https scheme disagrees with this connection's mode can't reuse it. For
		// example, a plain connection given an https event returns true without asking the parent.
		boolean sslMatches = HttpUtils.isHttpsScheme(e.getProtocol()) == sslProxied;
		return sslMatches ? super.isForOtherTarget(e) : true;
	}

	@Override
	public void connect(ProxyEvent event) {
		super.connect(event);
	}

	@Override
	protected boolean isConnectRequest(ProxyEvent e) {
		return super.isConnectRequest(e) || HttpUtils.isHttpsScheme(e.getProtocol());
	}

	private boolean negotiateExternalProxy(ProxyEvent e) {
		// An unmapped CONNECT counts as TLS-proxied only when SSLHttpProxyHandler set its
		// attribute. Any other event goes by its https scheme.
		return (!e.isMapped() && e.getMethod().equalsIgnoreCase("CONNECT")) ?
			e.getAttribute("SSLHttpProxyHandler.SSLProxied") != null :
			HttpUtils.isHttpsScheme(e.getProtocol());
	}

	@Override
	@SneakyThrows
	public void attachCertificateInfo(ProxyEvent event, CertificateInfo info) {
		// This must be set before the parent call, because isForOtherTarget and later requests read
		// it.
		sslProxied = negotiateExternalProxy(event);
		super.attachCertificateInfo(event, info);

		// Stops here unless the connection is TLS-proxied and not negotiating.
		if (!(sslProxied && !negotiating)) {
			return;
		}

		// Holds the first failure, which is what gets thrown if every configuration fails.
		IOException last = null;
		SSLSocketConfigurationGenerator paramGenerator = new SSLSocketConfigurationGenerator(info);
		SSLParameterSet parameters = paramGenerator.nextConfiguration(event);

		while (parameters != null) {
			try {
				connectWithConfig(event, parameters);
				paramGenerator.configurationSucceeded(event);
				return;
			}
			catch (SSLException sslException) {
				if (last == null) {
					last = sslException;
				}
				retryWithNextConfig(paramGenerator, event, parameters, sslException);
				parameters = paramGenerator.nextConfiguration(event);
			}
			catch (SocketException socketException) {
				// Only these two exact messages are retried. Any other socket error ends all
				// attempts at once.
				if (!"Connection reset".equals(socketException.getMessage()) && !"Broken pipe (Write failed)".equals(socketException.getMessage())) {
					throw socketException;
				}
				if (last == null) last = socketException;
				retryWithNextConfig(paramGenerator, event, parameters, socketException);
				parameters = paramGenerator.nextConfiguration(event);
			}
		}

		// The first failure is reported rather than the last. The plain IOException is reached
		// only when the generator offered no configuration at all.
		if (last != null) {
			throw last;
		}
		throw new IOException("Unable to generate SSL configuration for connection");
	}

	private void retryWithNextConfig(SSLSocketConfigurationGenerator paramGenerator,
		ProxyEvent event, SSLParameterSet failedParams, IOException e) throws IOException {
		// An unrecognized_name alert is rethrown without trying further configurations or marking
		// this one failed.
		if (isUnrecognizedNameAlert(e)) {
			throw e;
		}
		paramGenerator.configurationFailed(event, failedParams);
		log.info("Handshake exception for " + event.getHost() + ", attempting with different configuration: " + e);
		// Closes this connection and calls connect again before the caller asks the generator for
		// the next configuration.
		close();
		connect(event);
	}

	private boolean isUnrecognizedNameAlert(IOException e) {
		if (e instanceof SSLProtocolException) {
			// Matches the exact message text, including both spaces; any other wording is treated
			// as retryable.
			if ("handshake alert:  unrecognized_name".equals(e.getMessage())) {
				return true;
			}
		}
		return false;
	}

	private void connectWithConfig(ProxyEvent event, SSLParameterSet parameters) throws IOException {
		ClientHandshakeParser clientParser = new ClientHandshakeParser(this, event);
		ServerHandshakeParser serverParser = new ServerHandshakeParser(this, event);

		// Bytes from the server pass through serverParser and bytes to the server through
		// clientParser. The SSLSocket sees a single socket built on the original transport.
		CombinedSocket socket = new CombinedSocket(
			transport, // original socket
			new SSLRecordInputStream(inputStream, new SSLRecordParser(serverParser)),
			new SSLRecordOutputStream(outputStream, new SSLRecordParser(clientParser)));

		String host = event.getHost();
		// SNI host names carry no trailing dot, so "example.com." is used as "example.com".
		host = stripTrailingDot(host);
		int port = event.getPortOrDefault();

		SSLSocketFactory ssf = SSLContextFactory.getContextForEndpoint(host, port).getSocketFactory();
		// autoClose is false, so closing the SSL socket leaves the wrapped socket open.
		SSLSocket sslsocket = (SSLSocket) ssf.createSocket(socket, host, port, false);
		if (log.isLoggable(Level.FINE)) {
			log.fine("Connecting to " + host + " with configuration: " + parameters);
		}

		// A null array leaves the factory's defaults in place.
		if (parameters.getEnabledProtocols() != null) {
			sslsocket.setEnabledProtocols(parameters.getEnabledProtocols());
		}

		if (parameters.getEnabledCiphers() != null) {
			sslsocket.setEnabledCipherSuites(parameters.getEnabledCiphers());
		}
		else if (log.isLoggable(Level.FINE)) {
			String[] def = sslsocket.getEnabledCipherSuites();
			log.fine("Default enabled protocols are: " + Arrays.toString(def));
		}

		// The proxy is the client toward the server, and JSSE needs the mode set before the
		// handshake starts.
		sslsocket.setUseClientMode(true);

		// Registered before startHandshake so that completion can't be missed.
		handshakeListener = new HandshakeCompletionListener(this, event, this.socketIdentity());
		sslsocket.addHandshakeCompletedListener(handshakeListener);

		// A non-empty list from the socket identity is offered as the ALPN protocols; null or
		// empty leaves the parameters untouched.
		List<String> proposedApplicationProtocols = (List<String>) this.socketIdentity().getSubjectAltNames();
		if (proposedApplicationProtocols != null && !proposedApplicationProtocols.isEmpty()) {
			SSLParameters params = sslsocket.getSSLParameters();
			params.setApplicationProtocols(proposedApplicationProtocols.toArray(new String[proposedApplicationProtocols.size()]));
			sslsocket.setSSLParameters(params);
		}
		sslsocket.startHandshake();
		// Read here rather than in a completion listener, which runs on another thread and may be
		// late for the client handshake that offers the same protocol.
		if (proposedApplicationProtocols != null && !proposedApplicationProtocols.isEmpty()) {
			this.socketIdentity().setCommonName(sslsocket.getApplicationProtocol());
		}

		// From here on, this connection's reads and writes go through TLS, with the output
		// buffered.
		this.socket = sslsocket;

		output = new HttpOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
		input = new HttpInputStream(new RawInputStream(this, this.socket.getInputStream()));
	}

	private byte[] getCachedSessionId(SSLSessionContext sessionContext, String host, int port) {
		if (sessionLookupMethod == null) {
			return null;
		}
		try {
			SSLSession cachedSession = (SSLSession) sessionLookupMethod.invoke(sessionContext, host, port);
			return cachedSession == null ? null : cachedSession.getId();
		}
		catch (Exception e) {
			return null;
		}
	}

	private static String stripTrailingDot(String host) {
		// Only one trailing dot is removed, so "a.b.." becomes "a.b.".
		if (host.endsWith(".")) {
			host = host.substring(0, host.length() - 1);
		}
		return host;
	}
}
