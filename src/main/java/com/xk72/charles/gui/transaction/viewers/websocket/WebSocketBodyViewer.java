/*
 * Lists WebSocket messages in a read-only four-column table that createContent rebuilds on each
 * call. The same JTable is reused and only its model is replaced. Mouse listeners added to the
 * viewer go to the table, alongside a double-click detail listener.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.ConfiguredValueFormatter;
import com.xk72.charles.lib.ValueFormatter;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The WebSocket messages sent by one side, one row each: time, type, size and content.
 */
public class WebSocketBodyViewer extends WebSocketMessageViewer {
   private final ValueFormatter formatter = new ConfiguredValueFormatter();
   private final JTable table = new JTable() {
      @Override
      public void doLayout() {
         // Packing on every layout keeps the time, type and size columns fitted to their current
         // contents, and the message column fills the width that is left.
         TableUtils.packColumn(this, 0, 5);
         TableUtils.packColumn(this, 1, 5);
         TableUtils.packColumn(this, 2, 5);
         TableUtils.fillColumn(this, 3);
         super.doLayout();
      }
   };

   public WebSocketBodyViewer() {
      table.addMouseListener(new DoubleClickDetailListener(1, 3));
   }

   @Override
   public String getTitle() {
      return "WebSocket";
   }

   @Override
   public void addMouseListener(MouseListener listener) {
      // Listeners go on the table rather than on the viewer, since the table is the component that
      // gets the clicks.
      table.addMouseListener(listener);
   }

   @Override
   protected ViewerContent createContent(List<WebSocketMessage> messageList) {
      DefaultTableModel model = new DefaultTableModel(new Object[] { "Time", "Type", "Size", "Message" }, 0) {
         @Override
         public boolean isCellEditable(int row, int column) {
            return false;
         }
      };
      for (WebSocketMessage message : messageList) {
         // A message with no start time or no content gets an empty time or size cell instead of a
         // formatted value.
         model.addRow(new Object[] {
               message.getStart() != null ? formatter.formatTime(message.getStart()) : "",
               message.getType(),
               message.getContent() != null ? formatter.formatSize(message.getContent().length) : "",
               message.getStringContent() });
      }
      table.setModel(model);
      return new ViewerContent(table, null, table.getTableHeader());
   }
}
