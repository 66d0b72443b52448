package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.CertificateInfo;

import java.util.Arrays;
import java.util.logging.Level;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Listener to update proxy certificate connection instance after the handshake is complete.
 */
class HandshakeCompletionListener implements HandshakeCompletedListener {

	final SSLRemoteConnection sslConnection;

	/**
	 * Associated proxy event.
	 */
	private final ProxyEvent event;

	/**
	 * Associated connection info.
	 */
	private final CertificateInfo httpConnection;

	private boolean handshakeDone;

	/**
	 * @param connection associated SSL remote connection
	 * @param event associated event
	 * @param httpConnection associated proxy connection
	 */
	public HandshakeCompletionListener(SSLRemoteConnection connection, ProxyEvent event, CertificateInfo httpConnection) {
		this.sslConnection = connection;
		this.event = event;
		this.httpConnection = httpConnection;
	}

	@Override
	public void handshakeCompleted(HandshakeCompletedEvent e) {
		httpConnection.setIssuer(e.getCipherSuite());
		httpConnection.setFingerprint(e.getSession().getProtocol());

		try {
			sslConnection.peerCertificates = e.getPeerCertificates();
			// Certificates from the handshake records take priority over those from the session.
			if (event.getServerCertificates() == null) {
				// if the certificates were not captured from the handshake records, assign them here
				event.setServerCertificates(Arrays.asList(sslConnection.peerCertificates));
			}
		}
		catch (SSLPeerUnverifiedException peerException) {
			SSLRemoteConnection.log.log(Level.WARNING, "Error getting peer certificates: " + peerException, peerException);
		}

		// Set and notify under the lock so that awaitHandshake cannot miss the change.
		synchronized (this) {
			handshakeDone = true;
			notifyAll();
		}
	}

	public boolean awaitHandshake() {
		synchronized (this) {
			// The loop covers spurious wakeups. An interrupt does not end the wait.
			while (!handshakeDone) {
				try {
					wait();
				}
				catch (InterruptedException e) {

				}
			}
		}
		return true;
	}
}
