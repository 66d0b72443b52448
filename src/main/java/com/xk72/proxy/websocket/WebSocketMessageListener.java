/*
 * Receives each decoded message, plus a notice when the decoder closes.
 */
package com.xk72.proxy.websocket;

public interface WebSocketMessageListener {

  public void onMessage(WebSocketMessage websocketMessage);

  public void onClose();
}
