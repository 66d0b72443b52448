/*
 * Passes WebSocket messages decoded from the server side to the dispatcher as response-message
 * events for one proxy event. It also reports that message parsing was aborted when the decoder
 * closes. A ProxyException from either call is logged as a warning and is not passed back to the
 * decoder.
 */
package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.server.AbstractProxyDispatcher;

import java.util.logging.Level;

class ResponseMessageListener implements WebSocketMessageListener {

  final AbstractProxyDispatcher connection;
  final ProxyEvent event;
  final ResponseWebSocketCopier owner;


  ResponseMessageListener(ResponseWebSocketCopier owner, AbstractProxyDispatcher connection, ProxyEvent evt) {
    this.owner = owner;
    this.connection = connection;
    this.event = evt;
  }


  @Override
  public void onMessage(WebSocketMessage m) {
    try {
      connection.fireReceivingResponseWebSocketMessage(event, m);
    } catch (ProxyException e) {
      ResponseWebSocketCopier.LOGGER.log(Level.WARNING, e.toString(), e);
    }
  }


  @Override
  public void onClose() {
    try {
      connection.fireResponseWebSocketMessageParsingAborted(event);
    } catch (ProxyException e) {
      ResponseWebSocketCopier.LOGGER.log(Level.WARNING, e.toString(), e);
    }
  }

}
