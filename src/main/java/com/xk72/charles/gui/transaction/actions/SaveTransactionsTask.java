/*
 * Writes the decoded response body of each transaction to its target file. It walks the files list
 * in order and looks up each file's transaction in the map. The progress monitor shows a running
 * count and the current file name, and it lets the user cancel. An existing file prompts a choice
 * to replace, replace all, skip or cancel. Errors and a run that saves nothing are reported by
 * runnables queued on the Swing event thread. The monitor is closed in every case.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

class SaveTransactionsTask
  implements Runnable
{
  final List files;
  final ProgressMonitor progressMonitor;
  final Map transactionsByFile;
  final ActionEvent event;
  final SaveTransactionsAction action;
  
  SaveTransactionsTask(SaveTransactionsAction action, List files, ProgressMonitor progressMonitor, Map transactionsByFile, ActionEvent event)
  {
    this.action = action;
    this.files = files;
    this.progressMonitor = progressMonitor;
    this.transactionsByFile = transactionsByFile;
    this.event = event;
  }
  
  public void run()
  {
    int responsesSaved = 0;
    boolean replaceAll = false;
    try {
      Iterator<File> i = this.files.iterator();
      int writtenCount = 0;
      while ((i.hasNext()) && (!this.progressMonitor.isCanceled())) {
        File state = (File)i.next();
        // The map is keyed by the same File objects that the list holds.
        Transaction t = (Transaction)this.transactionsByFile.get(state);
        
        this.progressMonitor.setProgress(++writtenCount);
        this.progressMonitor.setNote(t.getFileName());
        // Once Replace All has been chosen, later existing files are overwritten without asking.
        if ((!replaceAll) && (state.exists()))
        {
          int chosen = ExtendedJOptionPane.showOptions((Component)this.event.getSource(), 
            "A file named \"" + state.getAbsolutePath() + "\" already exists.", 
            "Replace Existing File", 
            1, 2, null, new String[] { "Replace All", "Replace", "Skip", "Cancel" }, "Replace All");
          // Option indexes are 0 Replace All, 1 Replace, 2 Skip and 3 Cancel. Any other return
          // value also ends the loop, just as Cancel does.
          if (chosen == 0) {
            replaceAll = true;
          } else {
            if (chosen == 2) continue;
            if (chosen != 1) {
              break;
            }
          }
        }
        byte[] content = t.getDecodedResponseBody();
        
        // Creates any missing parent folders so that nested target paths can be written.
        state.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(state)) {
          fos.write(content);
          fos.flush();
        }
        responsesSaved++;
      }
    } catch (IOException e1)
    {
      SwingUtilities.invokeLater(new SaveTransactionsErrorNotifier(this, e1));
    } finally {
      this.progressMonitor.close();
    }
    // This check also runs after Cancel, a monitor cancel or an error. For example, if the first
    // write throws, responsesSaved is still 0, so both the error dialog and the no-responses
    // dialog are queued.
    if (responsesSaved == 0) {
      SwingUtilities.invokeLater(new NoResponsesNotifier(this));
    }
  }
}
