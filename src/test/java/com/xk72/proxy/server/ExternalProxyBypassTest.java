/*
 * Checks how SslInterceptionManager.shouldUseProxy decides whether a target goes through the
 * external proxy, using an ExternalProxyMap that has an active proxy only for the "http" scheme.
 * The cases cover the bypass list, matched against the host name or the resolved address, and the
 * loopback rules, which depend on the alwaysBypassLocalhost flag and on whether the proxy host is
 * itself on loopback.
 */
package com.xk72.proxy.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;
import com.xk72.net.LocationRule;
import com.xk72.proxy.ExternalProxyMap;
import com.xk72.proxy.ssl.rules.SslInterceptionManager;

/**
 * Which targets the HTTP server sends through the external proxy.
 */
class ExternalProxyBypassTest {

	/**
	 * Each bypass pattern becomes a host-only rule with a null protocol, so it matches any scheme;
	 * proxyHost is what the loopback cases vary.
	 */
	private static SslInterceptionManager server(String proxyHost, boolean bypassLocalhost, String... bypass) {
		ExternalProxyConfiguration.ProxyConfig http = new ExternalProxyConfiguration.ProxyConfig();
		http.setActive(true);
		http.setHost(proxyHost);
		http.setPort(3128);
		ExternalProxyMap map = new ExternalProxyMap();
		map.setConfigurations(Map.of("http", http));
		map.setAlwaysBypassLocalhost(bypassLocalhost);
		map.setBypassLocations(List.of(bypass).stream().map(b -> (LocationRule) new DefaultLocationMatch(new Location(null, b))).toList());
		SslInterceptionManager server = new SslInterceptionManager();
		server.setExternalProxyMap(map);
		return server;
	}

	@Test
	void bypassListIsMatchedByNameOrResolvedAddress() throws Exception {
		SslInterceptionManager server = server("127.0.0.1", false, "*.local.test", "10.0.0.*");
		assertTrue(server.shouldUseProxy("far.example", null, "http"));
		// The map holds only an "http" entry, so an https target is expected to go direct.
		assertFalse(server.shouldUseProxy("far.example", null, "https"));
		assertFalse(server.shouldUseProxy("a.local.test", null, "http"));
		// matched by the address itself, not by the name it was looked up under
		assertFalse(server.shouldUseProxy("named.example", InetAddress.getByAddress("named.example", new byte[] { 10, 0, 0, 7 }), "http"));
		// With alwaysBypassLocalhost off, no address and no matching pattern, the name "localhost"
		// on its own still goes through the proxy.
		assertTrue(server.shouldUseProxy("localhost", null, "http"));
	}

	@Test
	void loopbackTargetsSkipAProxyThatIsNotOnLoopback() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		assertTrue(server("127.0.0.1", false).shouldUseProxy("x", loopback, "http"));
		assertFalse(server("127.0.0.1", true).shouldUseProxy("x", loopback, "http"));
		assertFalse(server("127.0.0.1", true).shouldUseProxy("localhost", null, "http"));
		// Even with the flag off, a loopback target skips a proxy whose host is not on loopback,
		// here a name under the reserved .invalid domain.
		assertFalse(server("proxy.invalid", false).shouldUseProxy("x", loopback, "http"));
	}
}
