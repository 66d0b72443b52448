/*
 * Base class for viewers that show a transaction's WebSocket messages. createContent keeps
 * messages from one side of the connection: client messages when bit 1 of the message type is set,
 * server messages otherwise. It passes them in their original order to a subclass's createContent.
 * canView admits only transactions flagged as WebSocket.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.websocket.WebSocketMessage;
import com.xk72.proxy.websocket.WebSocketMessage.Source;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class WebSocketMessageViewer extends AbstractScrollPaneTransactionViewer {
   public ViewerContent createContent(Transaction transaction, int messageType) {
      List webSocketMessages = new ArrayList();
      // Only the lowest bit of messageType matters here; any other bits are ignored.
      if((messageType & 1) != 0) {
         Iterator webSocketMessageIterator = transaction.getWebSocketMessages().iterator();

         while(webSocketMessageIterator.hasNext()) {
            WebSocketMessage webSocketMessage = (WebSocketMessage)webSocketMessageIterator.next();
            if(webSocketMessage.getSource() == WebSocketMessage.Source.CLIENT) webSocketMessages.add(webSocketMessage);
         }
      } else {
         Iterator webSocketMessageIterator = transaction.getWebSocketMessages().iterator();

         while(webSocketMessageIterator.hasNext()) {
            WebSocketMessage webSocketMessage = (WebSocketMessage)webSocketMessageIterator.next();
            if(webSocketMessage.getSource() == WebSocketMessage.Source.SERVER) webSocketMessages.add(webSocketMessage);
         }
      }

      return createContent(webSocketMessages);
   }

   protected abstract ViewerContent createContent(List<WebSocketMessage> messageList);

   public boolean canView(Transaction transaction, int messageType) {
      // getWebSocket is compared with Boolean.TRUE, so a null flag counts as not a WebSocket
      // transaction.
      return !Boolean.TRUE.equals(transaction.getWebSocket()) ? false : true;
   }

   public int getPreferredWidth() {
      return 110;
   }
}
