/*
 * Holds the settings for a SOCKS listener and gives each accepted connection to a new
 * SocksHandler, created in createHandler. The interception flag and the three port settings are
 * plain fields. SocksHandler reads them directly from this object each time it routes a CONNECT
 * request.
 */
package com.xk72.proxy.socks.server;

import com.xk72.proxy.ConnectionHandler;
import com.xk72.proxy.ssl.rules.SslInterceptionManager;

import java.io.IOException;

/**
 * A SOCKS 4 and 5 server implementation.
 */
public class SOCKSProxyServer extends SslInterceptionManager {
	
	public static final int SOCKS5_VERSION = 5;
	public static final int SOCKS4_VERSION = 4;
	public static final int CMD_CONNECT = 1;
	public static final int ADDR_IPV4 = 1;
	public static final int ADDR_DOMAIN = 3;
	public static final int ADDR_IPV6 = 4;

	boolean sslInterception;
	boolean defaultPorts;
	
	/**
	 * Exact ports that turn on interception; null means no exact ports.
	 */
	int[] interceptPorts;
	/**
	 * Flat list of inclusive low/high pairs. For example, {8000, 8100} matches every port from
	 * 8000 to 8100, and a trailing unpaired element is ignored.
	 */
	int[] interceptPortRanges;

	public SOCKSProxyServer() {
		setVerbose(true);
	}

	public boolean isSslInterception() {
		return sslInterception;
	}

	public void setSslInterception(boolean sslInterception) {
		this.sslInterception = sslInterception;
	}

	public int[] getInterceptPorts() {
		return interceptPorts;
	}

	public void setInterceptPorts(int[] interceptPorts) {
		this.interceptPorts = interceptPorts;
	}

	public int[] getInterceptPortRanges() {
		return interceptPortRanges;
	}

	public void setInterceptPortRanges(int[] interceptPortRanges) {
		this.interceptPortRanges = interceptPortRanges;
	}

	public boolean isDefaultPorts() {
		return defaultPorts;
	}

	public void setDefaultPorts(boolean defaultPorts) {
		this.defaultPorts = defaultPorts;
	}

	public static void main(String[] args) throws IOException {
		// Used when no argument is given; a non-numeric argument makes parseInt throw
		// NumberFormatException.
		int port = 1080;
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		}
		SOCKSProxyServer socks5 = new SOCKSProxyServer();
		socks5.listen(port);
		System.out.println("Started SOCKS proxy on " + port);
	}
	
	@Override
	protected ConnectionHandler createHandler() {
		// This object is passed twice, once as the SOCKS settings the handler reads and once as
		// the SocketProxyServer base.
		return new SocksHandler(this, this);
	}
}
