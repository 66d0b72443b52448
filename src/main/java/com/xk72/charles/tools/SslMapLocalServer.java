/*
 * Serves a mapped local file in the same way as MapLocalServer. First, though, it wraps the
 * accepted connection in a server-side TLS socket with a context for localhost and no
 * client-certificate requirement, then passes it to the plain serving code.
 */
package com.xk72.charles.tools;

import com.xk72.proxy.ssl.SSLContextFactory;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * A ssl server which serves the specified file
 */
class SslMapLocalServer extends MapLocalServer {

	public SslMapLocalServer(File file) throws IOException {
		super(file);
	}

	@Override
	protected void serveFile(Socket socket) throws IOException {
		String host = "localhost";
		// With autoClose set to true, closing the TLS socket in the parent serveFile also closes
		// the underlying connection.
		SSLSocket sslSocket = (SSLSocket) SSLContextFactory.getContextForHost(host).getSocketFactory().createSocket(socket, host, socket.getLocalPort(), true);
		sslSocket.setNeedClientAuth(false);
		sslSocket.setUseClientMode(false);
		super.serveFile(sslSocket);
	}
}
