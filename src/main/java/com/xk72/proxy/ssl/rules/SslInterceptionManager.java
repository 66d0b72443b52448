/*
 * Decides for each TLS connection whether it is intercepted, and keeps each one in entries until
 * endSslProxying drops it. Each settings change rechecks the recorded decisions and resets the
 * connections whose decision no longer holds. Turning interception off resets every intercepted
 * connection, and so does any setEnabled call. All public methods lock on the manager and the
 * private helpers run only inside them, so entries is never touched without the lock.
 */
package com.xk72.proxy.ssl.rules;

import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.net.LocationRule;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ConnectionHandler;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.server.SocketProxyServer;
import com.xk72.proxy.ssl.SSLHttpProxyHandler;
import com.xk72.proxy.ssl.SslInterceptFilter;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SslInterceptionManager extends SocketProxyServer implements SslInterceptFilter {

	private boolean interceptEnabled;
	private Collection<? extends LocationRule> includedTargets;
	private Collection<? extends LocationRule> excludedTargets;

	/**
	 * All current intercept events.
	 */
	private final List<PendingConnection> entries = new LinkedList<>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ConnectionHandler createHandler() {
		return new SSLHttpProxyHandler(this, Connection.Route.HTTP);
	}

	public synchronized void setInterceptEnabled(boolean interceptEnabled) {
		this.interceptEnabled = interceptEnabled;
		refresh();
	}

	public synchronized void setSslLocations(
		Collection<? extends LocationRule> includedTargets,
		Collection<? extends LocationRule> excludedTargets) {

		this.includedTargets = includedTargets;
		this.excludedTargets = excludedTargets;
		refresh();
	}

	public synchronized void resetMatching(Collection<? extends LocationRule> locationsToReset) {
		for (PendingConnection pc : entries) {
			// Matching here ignores disabled rules and compares only protocol, host and port, unlike
			// the plain matcher that isTarget uses.
			if (LocationMatcher.matches(pc.event.toLocation(), locationsToReset, true, true)) {
				pc.connection.reset();
			}
		}
	}

	private void refresh() {
		if (interceptEnabled) {
			for (PendingConnection pc : entries) {
				// Resets only entries whose stored decision differs from a fresh check. An
				// intercepted entry whose host now matches an excluded rule is reset, while one
				// that still matches is left alone.
				if (pc.intercepted != isInterceptTarget(pc.event)) {
					pc.connection.reset();
				}
			}
		}
		else { // interception is off, so nothing should remain intercepted
			refreshAll();
		}
	}

	private void refreshAll() {
		// reset intercepted connections so that the change takes effect immediately
		for (PendingConnection pc : entries) {
			if (pc.intercepted) {
				pc.connection.reset();
			}
		}
	}

	@Override
	public synchronized boolean beginSslProxying(ProxyEvent event, Connection connection) {
		if (interceptEnabled && isInterceptTarget(event)) {
			entries.add(new PendingConnection(event, connection, true));
			return true;
		}

		// Connections that aren't intercepted are registered too, so a later settings change can
		// reset them into interception.
		entries.add(new PendingConnection(event, connection, false));
		return false;
	}

	private boolean isInterceptTarget(ProxyEvent event) {
		return isTarget(event.getHost(), event.getPortOrDefault());
	}

	private boolean isTarget(String host, int port) {
		Location location = new Location("https", host, port);
		// A host that matches both lists is not a target, because exclusion wins.
		return LocationMatcher.matches(location, includedTargets) && !LocationMatcher.matches(location, excludedTargets);
	}

	@Override
	public synchronized void endSslProxying(ProxyEvent e, Connection c) {
		Iterator<PendingConnection> iter = entries.iterator();
		while (iter.hasNext()) {
			PendingConnection next = iter.next();
			// Compares by reference, so only entries for this exact event object are removed, and
			// every such entry is, not just the first.
			if (next.event == e) {
				iter.remove();
			}
		}
	}

	@Override
	public synchronized void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Resets every intercepted connection, whether the server is being enabled or disabled.
		refreshAll();
	}
}
