/*
 * StreamCopier hook for response bodies: after each copied chunk it updates the event's running
 * response size and fires fireResponseData on the dispatcher; a listener's ProxyException is
 * logged as a warning and not rethrown, so copying continues.
 */
package com.xk72.proxy.server;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.io.StreamCopier;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResponseStreamCopier extends StreamCopier {

	private static final Logger logger = Logger
			.getLogger("com.xk72.proxy.server.ResponseStreamCopier");
	private final AbstractProxyDispatcher proxy;
	private final ProxyEvent event;

	public ResponseStreamCopier(InputStream in, OutputStream out,
			AbstractProxyDispatcher parent, ProxyEvent e) {
		super(in, out);
		this.proxy = parent;
		this.event = e;
	}

	@Override
	protected void onData(byte[] data, int numBytes, int totalNumBytes) {
		// The event's response size is set to the total so far, while listeners receive the chunk just
		// read.
		event.setResponseSize(totalNumBytes);
		try {
			// For chunks of 100 and then 50 bytes the response size becomes 100 and then 150,
			// while listeners receive lengths 100 and then 50.
			proxy.fireResponseData(event, data, numBytes);
		} catch (ProxyException e) {
			logger.log(Level.WARNING, e.toString(), e);
		}
	}
}
