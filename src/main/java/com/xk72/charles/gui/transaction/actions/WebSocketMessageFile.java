/*
 * Pairs a WebSocket message with the file that SaveWebSocketMessagesTask writes its content to.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.proxy.websocket.WebSocketMessage;

import java.io.File;

class WebSocketMessageFile
{
  final File file;
  WebSocketMessage message;
  
  public WebSocketMessageFile(File file, WebSocketMessage message)
  {
    this.file = file;
    this.message = message;
  }
}
