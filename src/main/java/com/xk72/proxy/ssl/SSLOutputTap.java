/*
 * Copies server-to-client bytes through its parent. Each chunk also goes to an SSLRecordParser
 * whose ServerHandshakeListener records the negotiated session details on the event.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.server.AbstractProxyDispatcher;
import com.xk72.proxy.server.ResponseStreamCopier;

import java.io.InputStream;
import java.io.OutputStream;

public class SSLOutputTap extends ResponseStreamCopier {

	private final SSLRecordParser recordParser;
	
	public SSLOutputTap(InputStream in, OutputStream out, AbstractProxyDispatcher dispatcher, ProxyEvent event) {
		super(in, out, dispatcher, event);
		recordParser = new SSLRecordParser(new ServerHandshakeListener(this, event));
	}
	
	@Override
	protected void onData(byte[] buff, int numBytes, int totalNumBytes) {
		// As in SSLInputTap, the parser is given the bytes just read.
		recordParser.update(buff, 0, numBytes);
		
		// The count passed on excludes handshake and other non-application record bytes. For
		// example, 9000 total bytes minus 4000 non-application bytes leaves 5000.
		final int applicationDataBytes = totalNumBytes - (int)recordParser.getNonApplicationBytes();
		super.onData(buff, numBytes, applicationDataBytes);
	}

}
