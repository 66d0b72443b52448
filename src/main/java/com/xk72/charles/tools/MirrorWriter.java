/*
 * Receives a mirrored response body chunk by chunk, then is closed once the response ends.
 */
package com.xk72.charles.tools;

import com.xk72.proxy.ProxyEvent;

import java.io.IOException;

abstract class MirrorWriter {

	public abstract void writeBody(ProxyEvent event, byte[] buffer, int length) throws IOException;

	public abstract void close(ProxyEvent event) throws IOException;

}
