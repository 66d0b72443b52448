/*
 * Passes every proxy event it receives to the handler's applyConnectionAttribute, holding no state
 * of its own.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.ProxyEvent;

class ClientEventForwarder implements EventListener {

  final Http2ProxyHandler handler;

  ClientEventForwarder(Http2ProxyHandler handler) {
    this.handler = handler;
  }

  @Override public void handleEvent(ProxyEvent event) {
    handler.applyConnectionAttribute(event);
  }
}
