/*
 * Gives each thread its own UTF-8 decoder, because a CharsetDecoder keeps state and can't be
 * shared between threads.
 */
package com.xk72.proxy.websocket;

import java.nio.charset.CharsetDecoder;

class CharsetDecoderThreadLocal extends ThreadLocal {
  protected CharsetDecoder createDecoder() {
    return WebSocketMessage.UTF8.newDecoder();
  }

  @Override
  protected Object initialValue() {
    return createDecoder();
  }
}
