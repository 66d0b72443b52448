/*
 * Carries the response header from sendAndReceive, plus whether the request asked to close and
 * whether it used Proxy-Connection, on to relayResponse.
 */
package com.xk72.proxy.http;

public class RequestResult {

	private final HttpFields response;
	private final boolean forceClose;
	private final boolean proxyConnection;

	public RequestResult(final HttpFields response, final boolean forceClose, final boolean proxyConnection) {
		this.response = response;
		this.forceClose = forceClose;
		this.proxyConnection = proxyConnection;
	}

	public HttpFields getHeaders() {
		return response;
	}

	public boolean isForceClose() {
		return forceClose;
	}

	public boolean isProxyConnection() {
		return proxyConnection;
	}
}
