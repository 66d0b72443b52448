/*
 * Forwards each proxy event unchanged to the handler's applyConnectionAttribute, keeping nothing
 * but the handler.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.ProxyEvent;

class ServerEventForwarder implements EventListener {

  final Http2ProxyHandler handler;

  ServerEventForwarder(Http2ProxyHandler handler) {
    this.handler = handler;
  }

  @Override public void handleEvent(ProxyEvent event) {
    handler.applyConnectionAttribute(event);
  }
}
