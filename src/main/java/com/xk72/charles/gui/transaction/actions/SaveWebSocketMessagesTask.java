/*
 * Writes each WebSocket message's content to its paired file, in list order. It updates a progress
 * monitor with a count and the file name, and it stops when the user cancels. The first
 * IOException ends the whole run and is shown by a runnable queued on the Swing event thread. The
 * monitor is closed in every case.
 */
package com.xk72.charles.gui.transaction.actions;

import java.awt.event.ActionEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

class SaveWebSocketMessagesTask
  implements Runnable
{
  final List messages;
  final ProgressMonitor progressMonitor;
  final ActionEvent event;
  final SaveWebSocketMessagesAction action;
  
  SaveWebSocketMessagesTask(SaveWebSocketMessagesAction action, List messages, ProgressMonitor progressMonitor, ActionEvent event)
  {
    this.action = action;
    this.messages = messages;
    this.progressMonitor = progressMonitor;
    this.event = event;
  }
  
  public void run()
  {
    try
    {
      Iterator<WebSocketMessageFile> i = this.messages.iterator();
      int writtenCount = 0;
      while ((i.hasNext()) && (!this.progressMonitor.isCanceled())) {
        WebSocketMessageFile wsmf = (WebSocketMessageFile)i.next();
        this.progressMonitor.setProgress(++writtenCount);
        this.progressMonitor.setNote(wsmf.file.getName());
        byte[] content = wsmf.message.getContent();
        // A message with null content gives an empty file instead of a failure.
        if (content == null) {
          content = new byte[0];
        }
        // Passing false truncates any existing file instead of appending to it.
        try (FileOutputStream fos = new FileOutputStream(wsmf.file, false))
        {
          fos.write(content);
        }
        // When the message has an end time, it becomes the file's modified time.
        if (wsmf.message.getEnd() != null) {
          wsmf.file.setLastModified(wsmf.message.getEnd().getTime());
        }
      }
    } catch (IOException e) {
      SwingUtilities.invokeLater(new SaveWebSocketErrorNotifier(this, e));
    } finally {
      this.progressMonitor.close();
    }
  }
}
