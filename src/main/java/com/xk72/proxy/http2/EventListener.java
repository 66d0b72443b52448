/*
 * Receives ProxyEvents; Http2ServerConnection calls it after filling connection attributes.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.ProxyEvent;

public interface EventListener {

	void handleEvent(ProxyEvent event);

}
