/*
 * Lets a dispatcher send outgoing sockets through throttles. createConnection asks the subclass's
 * isThrottled and opens either a ThrottledSocket given the shared connection, download and upload
 * throttles, or a plain DirectSocket. The three throttles come from overridable factory methods
 * during field initialization; setThrottling and setThrottleSettings update all three together,
 * and dispose stops the two stream throttles.
 */
package com.xk72.proxy.server;

import com.xk72.proxy.DirectSocket;
import com.xk72.proxy.routing.StreamThrottle;
import com.xk72.proxy.routing.ThrottleControl;
import com.xk72.throttle.BandwidthThrottle;
import com.xk72.throttle.Throttle;
import com.xk72.throttle.ThrottleSettings2;
import com.xk72.throttle.ThrottledSocket;
import com.xk72.throttle.strategy.DelayThrottle;

import java.io.IOException;
import java.net.InetAddress;

abstract public class ThrottledProxy extends AbstractProxyDispatcher implements
		ThrottleControl {
	/**
	 * These initializers run before any subclass field is initialized, so an override of a create
	 * method sees subclass fields still at their defaults.
	 */
	private final BandwidthThrottle connectionThrottle = createConnectionThrottle();
	private final Throttle downloadThrottle = createStreamThrottle();
	private final Throttle uploadThrottle = createStreamThrottle();
	/**
	 * Records the last setThrottling value; the throttles start in whatever state their
	 * constructors give them.
	 */
	private boolean throttlingEnabled;

	public ThrottledProxy() {
	}

	@Override
	public void dispose() {
		super.dispose();
		downloadThrottle.stop();
		uploadThrottle.stop();
	}

	/**
	 * Whether a connection to the given target should be throttled.
	 */
	protected abstract boolean isThrottled(String protocol,
			InetAddress remoteAddress, String host, int port);

	/**
	 * If you wish to modify connection behavior, override openConnection(), not
	 * this.
	 */
	@Override
	public DirectSocket createConnection(String protocol,
			InetAddress remoteAddress, String host, int port)
			throws IOException {
		return openConnection(remoteAddress, port, isThrottled(protocol,
				remoteAddress, host, port));
	}

	protected DirectSocket openConnection(InetAddress remoteAddress, int port,
			boolean throttled) throws IOException {
		// Every throttled socket receives the same three throttle instances.
		if (throttled)
			return new ThrottledSocket(remoteAddress, port, connectionThrottle,
					downloadThrottle, uploadThrottle);
		else
			return new DirectSocket(remoteAddress, port);
	}

	/**
	 * Creates the throttle applied to connections.
	 */
	protected BandwidthThrottle createConnectionThrottle() {
		return new DelayThrottle();
	}

	/**
	 * Creates the throttle applied to each stream direction.
	 */
	protected Throttle createStreamThrottle() {
		return new StreamThrottle();
	}

	@Override
	public void setThrottling(boolean throttling) {
		throttlingEnabled = throttling;
		connectionThrottle.setEnabled(throttling);
		downloadThrottle.setEnabled(throttling);
		uploadThrottle.setEnabled(throttling);
	}

	@Override
	public boolean isThrottling() {
		return throttlingEnabled;
	}

	@Override
	public void setThrottleSettings(ThrottleSettings2 settings) {
		// settings must be non-null, and each of its three parts goes to the matching throttle.
		connectionThrottle.setSettings(settings.getConnectionSettings());
		downloadThrottle.setSettings(settings.getDownloadSettings());
		uploadThrottle.setSettings(settings.getUploadSettings());
	}
}
