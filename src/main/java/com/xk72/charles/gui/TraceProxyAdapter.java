/*
 * Forwards each received proxy request's string form to the context's trace output and skips a
 * null string.
 */
package com.xk72.charles.gui;

import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

class TraceProxyAdapter extends ProxyAdapter {
	final CharlesFrame frame;

	TraceProxyAdapter(final CharlesFrame frame) {
		this.frame = frame;
	}

	@Override
	public void receivedRequest(ProxyEvent e) {
		String s = e.toString();
		if (s != null) frame.ctx.trace(s);
	}

}
