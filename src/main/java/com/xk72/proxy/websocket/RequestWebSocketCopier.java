/*
 * Copies client-to-server bytes the same way the base request copier does. It also feeds each
 * chunk to a WebSocket frame decoder marked as coming from the client, and the decoder hands
 * finished messages to a RequestMessageListener.
 */
package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.server.AbstractProxyDispatcher;
import com.xk72.proxy.server.RequestStreamCopier;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

public class RequestWebSocketCopier extends RequestStreamCopier {

  final static Logger LOGGER = Logger.getLogger(RequestWebSocketCopier.class.getName());


  /**
   * One decoder per copier, built with the negotiated extensions; it sees the chunks in the order
   * they were read.
   */
  private final WebSocketFrameDecoder messages;


  public RequestWebSocketCopier(InputStream from, OutputStream to, AbstractProxyDispatcher server, ProxyEvent evt, WebSocketExtension[] extensions) {
    super(from, to, server, evt);
    this.messages = new WebSocketFrameDecoder(WebSocketMessage.Source.CLIENT, extensions, new RequestMessageListener(this, server, evt));
  }


  @Override
  protected void onData(byte[] buf, int numBytes, int totalNumBytes) {
    // The superclass handles the chunk before the decoder does, and only the first numBytes bytes
    // are valid.
    super.onData(buf, numBytes, totalNumBytes);
    // The decoder receives the bytes just read.
    messages.decode(buf, 0, numBytes);
  }
}
