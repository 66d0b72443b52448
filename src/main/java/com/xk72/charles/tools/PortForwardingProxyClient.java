/*
 * For each enabled port-forwarding rule in the tool's configuration, initialiseProxyServers
 * creates one forwarding server per source port. A rule maps a source port range onto an equally
 * sized destination port range on the destination host, over TCP (also when no type is set) or
 * over UDP. Each server is bound to the rule's source address, or to all local addresses, is given
 * the proxy manager's settings and is registered through addProxyServer. A rule that fails is
 * reported and the remaining rules are still processed.
 */
package com.xk72.charles.tools;

import com.renleto.CharlesContext;
import com.xk72.proxy.forwarding.DatagramForwardingProxyServer;
import com.xk72.proxy.forwarding.ForwardingProxyConnection;

import java.net.InetSocketAddress;

class PortForwardingProxyClient extends AbstractProxyManagerClient {

	final com.xk72.charles.tools.PortForwardingTool tool;

	public PortForwardingProxyClient(
		com.xk72.charles.tools.PortForwardingTool tool) {

		super(tool.context.getProxyManager());
		this.tool = tool;
	}

	@Override
	public void initialiseProxyServers() {
		for (com.xk72.charles.tools.PortForwardingTool.PortForwardingConfiguration.PortForwarding portForwarding : this.tool.getPortForwardingConfiguration().getPortForwardings()) {

			try {
				// Null, disabled or incomplete rules are skipped without any report.
				if (portForwarding == null ||
					!portForwarding.isEnabled() ||
					portForwarding.getSourcePort() == null ||
					portForwarding.getDestHost() == null ||
					portForwarding.getDestPort() == null) {

					continue;
				}

				int start = portForwarding.getSourcePort();
				int end = portForwarding.getSourcePort();
				int destPort = portForwarding.getDestPort();
				// Without an end port, the range is just the single source port.
				if (portForwarding.getEndPort() != null) {
					end = portForwarding.getEndPort();
				}

				if (end < start) {
					throw new IllegalArgumentException("End port is less than start port");
				}

				// At most 129 ports are allowed. Start 8000 permits an end of up to 8128, and 8129
				// is rejected.
				if (start + 128 < end) {
					throw new IllegalArgumentException("Too many ports in start port to end port range");
				}

				if (portForwarding.getType() == null || portForwarding.getType().equals("TCP")) {
					for (int i = start; i <= end; i++) {
						ForwardingProxyConnection proxyConnection = new ForwardingProxyConnection();
						proxyConnection.setHost(portForwarding.getDestHost());
						// Source port i forwards to destPort + (i - start). For example, sources
						// 8000 to 8002 with destination 9000 give 9000, 9001 and 9002.
						proxyConnection.setPort((destPort + (i - start)));
						proxyConnection.setProxySettings(this.tool.context.getProxyManager());
						proxyConnection.addListener(this.tool.context.getProxyManager().getServerSettings());
						if (portForwarding.getSourceAddress() != null) {
							proxyConnection.setBindAddress(new InetSocketAddress(portForwarding.getSourceAddress(), i));
						} else {
							proxyConnection.setBindAddress(new InetSocketAddress(i));
						}
						this.addProxyServer(proxyConnection);
					}
				} else if (portForwarding.getType().equals("UDP")) {
					for (int i = start; i <= end; i++) {
						DatagramForwardingProxyServer proxyConnection = new DatagramForwardingProxyServer();
						proxyConnection.setTargetHost(portForwarding.getDestHost());
						proxyConnection.setTargetPort((destPort + (i - start)));
						proxyConnection.setProxySettings(this.tool.context.getProxyManager());
						proxyConnection.addListener(this.tool.context.getProxyManager().getServerSettings());
						if (portForwarding.getSourceAddress() != null) {
							proxyConnection.setBindAddress(new InetSocketAddress(portForwarding.getSourceAddress(), i));
						} else {
							proxyConnection.setBindAddress(new InetSocketAddress(i));
						}
						this.addProxyServer(proxyConnection);
					}
				}
			} catch (Exception ex) {
				// Errors from a single rule, including the range checks above, are reported here
				// and the loop moves on. Servers already added for that rule remain added.
				CharlesContext.getInstance().error("Port Forwarding", "Failed to start port forwarding rule: " + portForwarding, ex);
			}
		}
	}
}
