/*
 * Parses a SOCKS 4/4a or SOCKS 5 CONNECT request and routes it either straight to the destination
 * or through an SniProxyHandler when interception applies. handle reads the version byte and picks
 * handleSocks5 or handleSocks4. Each one decodes a host name or IP address plus a port, then calls
 * routeConnection with the version the reply must use. Every reply goes through a buffered
 * DataOutputStream, so each write path ends with flush. For direct routes the reply is deferred to
 * a SocksReplyCallback, which calls back into writeReply or writeFailure.
 */
package com.xk72.proxy.socks.server;

import com.xk72.proxy.Connection.Route;
import com.xk72.proxy.ConnectionStreams;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.address.IpAddresses;
import com.xk72.proxy.server.HandlerHolder;
import com.xk72.proxy.server.SocketProxyServer;
import com.xk72.proxy.tunnel.ForwardingProxyHandler;
import com.xk72.proxy.tunnel.SniProxyHandler;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public class SocksHandler extends HandlerHolder {

	/**
	 * Source of the interception flag and port lists, read again on every routing decision.
	 */
	final SOCKSProxyServer proxyServer;

	public SocksHandler(SOCKSProxyServer proxyServer, SocketProxyServer server) {
		super(server);
		this.proxyServer = proxyServer;
	}
	
	@Override
	public void handle(ConnectionStreams streams) throws ProxyException, IOException {
		// Buffered so that a multi-byte reply leaves in a single flush.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(streams.getOutput()));
		DataInputStream in = new DataInputStream(streams.getInput());

		int version = in.readUnsignedByte();
		// Versions above 5 are also handled as SOCKS 5.
		if (version >= 5) {
			handleSocks5(streams, in, out);
		} else if (version == 4) {
			handleSocks4(streams, in, out);
		} else {
			throw new ProxyException("Unsupported SOCKS client version: " + version);
		}
	}
	
	/**
	 * RFC 1928
	 */
	private void handleSocks5(ConnectionStreams streams, DataInputStream in, DataOutputStream out) throws ProxyException, IOException {
		String hostname = null;
		InetAddress address = null;
		int port = -1;

		// The greeting gives a method count, then that many method bytes, all discarded. The
		// answer always selects method 0 (no authentication), whatever was offered.
		int methods = in.readUnsignedByte();
		for (int i=0; i<methods; i++) {
			in.readUnsignedByte(); // ignore methods
		}
		
		out.writeByte(SOCKSProxyServer.SOCKS5_VERSION); // socks5
		out.writeByte(0); // no authentication
		out.flush();

		// Request header order: version (ignored), command, reserved byte, then address type.
		in.readUnsignedByte(); // version
		int command = in.readUnsignedByte();
		if (command != SOCKSProxyServer.CMD_CONNECT) {
			throw new ProxyException("SOCKS implementation only supports CONNECT command");
		}
		in.readUnsignedByte(); // reserved


		int addressType = in.readUnsignedByte();
		switch (addressType) {
		case SOCKSProxyServer.ADDR_IPV4: {
			byte[] bytes = new byte[4];
			for (int i=0; i<bytes.length; i++) {
				bytes[i] = in.readByte();
			}
			address = IpAddresses.fromBytes(bytes);
			
			break;
		}
		case SOCKSProxyServer.ADDR_DOMAIN: {
			// The domain is length-prefixed with no terminator. Each byte becomes one char, so
			// only single-byte characters survive intact.
			int domainLen = in.readUnsignedByte();
			StringBuffer buff = new StringBuffer();
			for (int i=0; i<domainLen; i++) {
				int ch = in.readUnsignedByte();
				buff.append((char)ch);
			}
			hostname = buff.toString();
			break;
		}
		case SOCKSProxyServer.ADDR_IPV6: {
			byte[] bytes = new byte[16];
			for (int i=0; i<bytes.length; i++) {
				bytes[i] = in.readByte();
			}
			address = IpAddresses.fromBytes(bytes);
			break;
		}
		default:
			throw new ProxyException("SOCKS proxy; unsupported address type: " + addressType);
		}

		// Two bytes, big-endian and unsigned, giving 0 to 65535.
		port = in.readUnsignedShort();

		// Exactly one of hostname and address is non-null at this point.
		routeConnection(streams, in, out, hostname, address, port, 5);
	}

	/**
	 * SOCKS 4 and 4a.
	 */
	private void handleSocks4(ConnectionStreams streams, DataInputStream in, DataOutputStream out) throws ProxyException, IOException {
		String hostname = null;
		InetAddress address = null;
		int port = -1;

		int command = in.readUnsignedByte();
		if (command != SOCKSProxyServer.CMD_CONNECT) {
			throw new ProxyException("SOCKS implementation only supports CONNECT command");
		}
		
		int destPort = in.readUnsignedShort();
		// After the version byte, SOCKS 4 sends the command, a 2-byte port, a 4-byte IPv4 address,
		// and a user id ending in a zero byte. The user id is read and thrown away.
		byte[] destIp = new byte[4];
		for (int i=0; i<destIp.length; i++) {
			destIp[i] = in.readByte();
		}

		// read the userid until null
		while (in.readUnsignedByte() != 0) { }

		// read the domain name
		if (destIp[0] == 0 && destIp[1] == 0 && destIp[2] == 0 && destIp[3] != 0) {
			// Reached for 4a addresses of the form 0.0.0.x with x non-zero. The host name follows
			// the user id and ends at a zero byte.
			StringBuffer buff = new StringBuffer();

			int ch = in.readUnsignedByte();
			while (ch != 0) {
				buff.append((char)ch);
				ch = in.readUnsignedByte();
			}
			
			hostname = buff.toString();
		} else {
			address = IpAddresses.fromBytes(destIp);
		}

		routeConnection(streams, in, out, hostname, address, destPort, 4);
	}

	private void routeConnection(ConnectionStreams streams, DataInputStream in, DataOutputStream out, String hostname, InetAddress address, int port, int replyVersion) throws ProxyException, IOException {
		// Interception needs both the global flag and a matching port; otherwise the connection is
		// forwarded untouched.
		if (proxyServer.sslInterception && isInterceptPort(port)) {
			connectViaHttpProxy(streams, in, out, hostname, address, port, replyVersion);
		} else {
			connectDirect(streams, out, hostname, address, port, replyVersion);
		}
	}
	
	/**
	 * Checks to see whether the port enables SSL decoding.
	 */
	private boolean isInterceptPort(int port) {
		// The default set 80, 8080, 443 and 8443 counts only when defaultPorts is on. The explicit
		// list and the ranges are checked in addition to it.
		if (proxyServer.defaultPorts) {
			if (port == 80 || port == 8080
				|| port == 443 || port == 8443) {
				return true;
			}
		}
		
		if (proxyServer.interceptPorts != null) {
			for (int testPort : proxyServer.interceptPorts) {
				if (testPort == port) {
					return true;
				}
			}
		}

		if (proxyServer.interceptPortRanges != null) {
			// Steps through pairs by their upper index. For example, {8000, 8100, 9000} checks
			// only 8000 to 8100 and never looks at the lone 9000.
			for (int i=1; i<proxyServer.interceptPortRanges.length; i+=2) {
				if (proxyServer.interceptPortRanges[i-1] <= port
					&& proxyServer.interceptPortRanges[i] >= port) {
					return true;
				}
			}
		}
		
		return false;
	}

	private void connectViaHttpProxy(ConnectionStreams streams, DataInputStream in, DataOutputStream out, String hostname, InetAddress address, int port, int replyVersion) throws ProxyException, IOException {
		// Success is reported at once, before the streams are handed on. The reply carries this
		// connection's local address and port, not the destination's.
		writeReply(out, streams.getLocalAddress(), streams.getLocalPort(), replyVersion);
		new SniProxyHandler(handler, Route.SOCKS_HTTP, address, hostname, port).handle(streams);
	}

	private void connectDirect(ConnectionStreams streams, DataOutputStream out, String hostname, InetAddress address, int port, int replyVersion) {
		// The reply is deferred: the callback writes success from onConnected and failure from
		// onFinished.
		new ForwardingProxyHandler(handler, 
				Route.SOCKS, 
				new SocksReplyCallback(this, out, replyVersion), 
				address, hostname, port).handle(streams);
	}
	
	/**
	 * SOCKS 5 reply: version, status 0, reserved byte, address type 1 or 4 chosen by address
	 * length, raw address, 2-byte port. SOCKS 4 reply: 0x00, status 0x5A, port, then the first
	 * four address bytes.
	 */
	final void writeReply(DataOutputStream out, InetAddress addr, int port, int replyVersion) throws IOException {
		if (replyVersion == 5) {
			out.writeByte(0x05); // socks version 5
			out.writeByte(0x00); // command 0 == success
			out.writeByte(0x00);
	
			byte[] localAddressBytes = addr.getAddress();
			if (localAddressBytes.length == 4) {
				out.writeByte(0x01);
			} else if (localAddressBytes.length == 16) {
				out.writeByte(0x04);
			} else {
				// An address that is neither 4 nor 16 bytes long aborts the reply before the
				// flush.
				throw new IOException("Unsupported localAddress byte length: " + localAddressBytes.length);
			}
	
			out.write(localAddressBytes);
			// writes 2 bytes
			out.writeShort(port);
		} else {
			out.writeByte(0x00);
			out.writeByte(0x5A);
			out.writeShort(port);
			out.write(addr.getAddress(), 0, 4);
		}
		
		out.flush();
	}
	
	/**
	 * The SOCKS 5 failure is 10 bytes: status 5, type IPv4, a zero address and a zero port. The
	 * SOCKS 4 failure is 8 bytes: status 0x5B, a zero port and a zero address.
	 */
	final void writeFailure(DataOutputStream out, int replyVersion) throws IOException {
		if (replyVersion == 5) {
			out.writeByte(0x05); // socks version 5
			out.writeByte(0x05); // command 0X05 == connection refused
			out.writeByte(0x00); // reserved
	
			out.writeByte(0x01); // IPv4
			out.writeInt(0);
			out.writeShort(0);
		} else {
			out.writeByte(0x00);
			out.writeByte(0x5B); // socks version 4, failed
			out.writeShort(0);
			out.writeInt(0);
		}
		
		out.flush();
	}

}
