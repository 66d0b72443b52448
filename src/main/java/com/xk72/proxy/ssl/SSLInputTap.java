/*
 * Copies client-to-server bytes through its parent. It also feeds each chunk to an SSLRecordParser
 * whose ClientHandshakeListener records handshake details on the event.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.server.AbstractProxyDispatcher;
import com.xk72.proxy.server.RequestStreamCopier;

import java.io.InputStream;
import java.io.OutputStream;

public class SSLInputTap extends RequestStreamCopier {

	private final SSLRecordParser recordParser;
	
	public SSLInputTap(InputStream in, OutputStream out, AbstractProxyDispatcher dispatcher, ProxyEvent event) {
		super(in, out, dispatcher, event);
		recordParser = new SSLRecordParser(new ClientHandshakeListener(this, event));
	}
	
	@Override
	protected void onData(byte[] buff, int numBytes, int totalNumBytes) {
		// The parser is given the bytes just read.
		recordParser.update(buff, 0, numBytes);
		
		// Non-application record bytes are subtracted from the running total. For example, 5000
		// total bytes with 1200 non-application bytes passes 3800 to the parent.
		final int applicationDataBytes = totalNumBytes - (int)recordParser.getNonApplicationBytes();
		super.onData(buff, numBytes, applicationDataBytes);
	}

}
