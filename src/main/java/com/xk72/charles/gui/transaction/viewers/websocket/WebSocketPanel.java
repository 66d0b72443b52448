/*
 * Renders a WebSocket transaction's messages as an XHTML conversation in a selectable panel. Above
 * it sits a notice shown only when the transaction reports dropped messages. setNodes rebuilds the
 * entire document from the transaction on each call. When the same transaction is shown again it
 * keeps the scroll position, or stays pinned to the bottom if the user was near it. The HTML uses
 * the class names that the mouse handler's double-click search looks for.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.NodeTarget;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.websocket.WebSocketMessage;
import com.xk72.util.Paths;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.xhtmlrenderer.simple.xhtml.XhtmlNamespaceHandler;

public class WebSocketPanel implements NodeTarget {
   /**
    * Base URL for the rendered document, so the relative stylesheet link resolves through
    * LocalResourceUserAgent.
    */
   private static final String BASE_URL = "resource://local/";
   private final JComponent droppedNoticePanel;
   final SelectAwareXHTMLPanel xhtmlPanel;
   private final JComponent rootComponent;
   private Transaction transaction;
   /**
    * Scratch list filled by collectWebSocketMessages and cleared after each build, so it is empty
    * between calls.
    */
   private List messages = new ArrayList();
   /**
    * SimpleDateFormat is not thread-safe, so formatDate and formatTime lock on each instance while
    * formatting.
    */
   private final DateFormat dateFormat = new SimpleDateFormat("EEEE d MMMM yyyy");
   private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

   public WebSocketPanel() {
      // The only context menu entry is labelled Copy and is wired to SELECT_ALL_ACTION.
      xhtmlPanel = new SelectAwareXHTMLPanel(new LocalResourceUserAgent(this)) {
         protected SelectAwareXHTMLPopupMenu createPopupMenu() {
            return new SelectAwareXHTMLPopupMenu(this) {
               protected void populateMenu(JPopupMenu popupMenu) {
                  UIUtils.addAction(popupMenu, "Copy", SelectAwareXHTMLPopupMenu.SELECT_ALL_ACTION, (String)null, 2);
               }
            };
         }
      };
      JScrollPane xhtmlScrollPane = new JScrollPane(xhtmlPanel);
      UIUtils.removeScrollBorder(xhtmlScrollPane);
      JTextPane textPane = new JTextPane();
      textPane.setText("Old messages have been dropped from this record because of the configured WebSocket message limit.");
      centerText(textPane);
      textPane.setEditable(false);
      textPane.setFocusable(false);
      textPane.setOpaque(false);
      JPanel textPanel = new JPanel(new GridLayout(1, 1));
      textPanel.add(textPane);
      textPanel.setBorder(FormUtils.createTitledBorder(""));
      JPanel contentPanel = new JPanel(new GridLayout(1, 1));
      contentPanel.add(textPanel);
      // Giving the notice the scroll pane's border insets lines its edges up with the message area
      // below it.
      contentPanel.setBorder(new EmptyBorder(xhtmlScrollPane.getBorder().getBorderInsets(xhtmlScrollPane)));
      droppedNoticePanel = contentPanel;
      rootComponent = new JPanel(new BorderLayout());
      rootComponent.add(droppedNoticePanel, "North");
      rootComponent.add(xhtmlScrollPane, "Center");
      // Stores this panel on its root component under a client property key.
      rootComponent.putClientProperty("myClientProperty", this);
   }

   private void centerText(JTextPane textPane) {
      StyledDocument doc = textPane.getStyledDocument();
      SimpleAttributeSet center = new SimpleAttributeSet();
      // Alignment 1 is StyleConstants.ALIGN_CENTER; it is applied over the whole existing text, so
      // it must run after setText.
      StyleConstants.setAlignment(center, 1);
      doc.setParagraphAttributes(0, doc.getLength(), center, false);
   }

   public Component getView() {
      return rootComponent;
   }

   /**
    * Uses only the first node, so the array must have at least one element. For the same
    * transaction, the view counts as at the bottom when its lower edge is within 50 pixels of the
    * panel height. For example, with height 1000, a view from y=860 to 950 is at the bottom. A
    * different transaction resets the scroll position.
    */
   public void setNodes(ModelNode[] modelNodes) {
      Rectangle visibleRect = null;
      boolean atBottom = false;
      Transaction newTransaction = (Transaction)modelNodes[0];
      if(transaction == newTransaction) {
         visibleRect = xhtmlPanel.getVisibleRect();
         if(visibleRect.y + visibleRect.height >= xhtmlPanel.getHeight() - 50) atBottom = true;
      } else transaction = newTransaction;

      String html = buildHtml(transaction);
      xhtmlPanel.setDocumentFromString(html, "resource://local/", new XhtmlNamespaceHandler());
      droppedNoticePanel.setVisible(Boolean.TRUE.equals(transaction.getWebSocketMessagesDropped()));
      // Scrolls to the bottom at once and again through ScrollToBottomTask on the event queue.
      if(atBottom) {
         xhtmlPanel.scrollRectToVisible(new Rectangle(0, Integer.MAX_VALUE, 0, 0));
         SwingUtilities.invokeLater(new ScrollToBottomTask(this));
      } else if(visibleRect != null) {
         xhtmlPanel.scrollRectToVisible(visibleRect);
      }

   }

   /**
    * Emits a date header whenever the formatted date changes. A message without a start time
    * reuses the previous message's date, and before any date is known it shows "NULL". Each
    * message becomes a wrapper div around a div with the class "message", the source and the type,
    * lower-cased. For example, a CLIENT message's class begins "message client ". The text content
    * is HTML-escaped so it cannot break the markup.
    */
   private String buildHtml(Transaction transaction) {
      transaction.collectWebSocketMessages(messages);
      StringBuilder html = new StringBuilder();
      html.append("<html><head><link rel='stylesheet' type='text/css' href='websocket.css'/></head><body>");
      html.append("<div class=\'messages\'>");
      String sDate = null;
      Date date = null;
      Iterator it = messages.iterator();

      while(it.hasNext()) {
         WebSocketMessage message = (WebSocketMessage)it.next();
         if(message.getStart() != null) date = message.getStart();
         String newDate = formatDate(date);
         if(!newDate.equals(sDate)) {
            sDate = newDate;
            html.append("<div class=\'date\'><p>").append(sDate).append("</p></div>");
         }

         String source = message.getSource().name().toLowerCase();
         String type = message.getType().name().toLowerCase();
         html.append("<div class=\"message-wrapper\">");
         html.append("<div class=\'message ").append(source).append(" ").append(type).append("\'>");
         html.append("<p class=\'time\'>").append(formatTime(date)).append("</p>");
         html.append("<p class=\'type\'>").append(message.getType().getDisplayName()).append("</p>");
         html.append("<p class=\'content\'>").append(escapeHtml(message.getStringContent())).append("</p>");
         html.append("</div>");
         html.append("</div>");
      }

      html.append("</div>");
      html.append("</body></html>");
      // Clearing keeps the shared list from growing across rebuilds and releases the message
      // references.
      messages.clear();
      return html.toString();
   }

   private String formatDate(Date date) {
      if(date == null) return "NULL";
      synchronized(dateFormat) {
         return dateFormat.format(date);
      }
   }

   private String formatTime(Date date) {
      if(date == null) return "NULL";
      synchronized(timeFormat) {
         return timeFormat.format(date);
      }
   }

   private String escapeHtml(String stringContent) {
      return Paths.escapeHtml(stringContent);
   }

   /**
    * Loads an empty document without clearing transaction, so showing the same transaction again
    * still counts as a refresh.
    */
   public void reset() {
      String html = "<html></html>";
      xhtmlPanel.setDocumentFromString(html, "resource://local/", new XhtmlNamespaceHandler());
   }

   public String getTitle() {
      return "WebSocket";
   }

   public boolean canClose() {
      return true;
   }
}
