/*
 * Builds one ReverseProxyServer for each usable reverse proxy rule and registers it through the
 * base class. Each server forwards to the rule's destination host and port and takes the proxy
 * manager's settings and server-settings listener. It binds to the rule's source address, or to
 * every interface on the source port.
 */
package com.xk72.charles.tools;

import com.renleto.CharlesContext;
import com.xk72.proxy.reverse.ReverseProxyServer;

import java.io.IOException;
import java.net.InetSocketAddress;

class ReverseProxyClient extends AbstractProxyManagerClient {
	final ReverseProxiesTool tool;

	public ReverseProxyClient(ReverseProxiesTool tool) {
		super(tool.context.getProxyManager());
		this.tool = tool;
	}

	@Override
	public void initialiseProxyServers() {
		for (ReverseProxiesTool.ReverseProxiesConfiguration.ReverseProxy proxy : tool.getReverseProxiesConfiguration().getReverseProxies()) {
			// Rules that are null or disabled, or that lack a source port or destination host, are
			// skipped without any report.
			if (proxy != null && proxy.isEnabled() && proxy.getSourcePort() != null && proxy.getDestHost() != null) {
				ReverseProxyServer proxyServer = new ReverseProxyServer();
				proxyServer.setHost(proxy.getDestHost());
				proxyServer.setPort(proxy.getDestPortOrDefault());
				proxyServer.setRewriteResponses(proxy.isRewriteRedirects());
				proxyServer.setPreserveHost(proxy.isPreserveHostHeader());
				proxyServer.setProxySettings(tool.context.getProxyManager());
				proxyServer.addListener(tool.context.getProxyManager().getServerSettings());
				try {
					InetSocketAddress isa;
					if (proxy.getSourceAddress() != null) {
						isa = new InetSocketAddress(proxy.getSourceAddress(), proxy.getSourcePort().intValue());
					} else {
						// Without an address this is the wildcard address, so the port is opened
						// on every interface.
						isa = new InetSocketAddress(proxy.getSourcePort().intValue());
					}
					proxyServer.setBindAddress(isa);
					this.addProxyServer(proxyServer);
				} catch (IOException e) {
					CharlesContext.getInstance().error("Reverse Proxies", "Failed to start reverse proxy rule: " + proxy, e);
				}
			}
		}
	}
}
