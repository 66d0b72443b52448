/*
 * Turns tunnel events into SOCKS replies in the version fixed at construction. A connected
 * upstream socket produces a success reply with that socket's local address and port, and
 * onFinished produces the failure reply.
 */
package com.xk72.proxy.socks.server;

import com.xk72.proxy.http.TunnelListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

class SocksReplyCallback implements TunnelListener {
	
	final SocksHandler handler;
	final DataOutputStream out;
	final int replyVersion;
	
	SocksReplyCallback(SocksHandler handler, DataOutputStream out, int replyVersion) {
		this.handler = handler;
		this.out = out;
		this.replyVersion = replyVersion;
	}

	@Override
	public void onFinished() throws IOException {
		handler.writeFailure(out, replyVersion);
	}

	@Override
	public void onConnected(Socket socket) throws IOException {
		handler.writeReply(out, socket.getLocalAddress(), socket.getLocalPort(), replyVersion);
	}

}
