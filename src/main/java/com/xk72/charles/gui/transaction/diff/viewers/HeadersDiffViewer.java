/*
 * Shows a line-by-line diff of the header block of a transaction against its paired
 * "Transaction.Diff" transaction, for the same direction. Both header sets are rendered as text,
 * split into lines, run through a sequence diff, and handed with the change list to a DiffPanel.
 * canView returns true for every transaction, so this tab is always offered.
 */
package com.xk72.charles.gui.transaction.diff.viewers;

import com.xk72.charles.gui.transaction.diff.DiffPanel;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JComponent;

public class HeadersDiffViewer extends AbstractTransactionViewer
{
  private final DiffPanel diffView = new DiffPanel();

  @Override
  public boolean canView(Transaction transaction, int direction)
  {
    return true;
  }

  @Override
  public String getTitle()
  {
    return "Headers";
  }

  @Override
  public int getPriority()
  {
    return 4;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setTransaction(Transaction transaction, int direction)
  {
    // The paired transaction is read from the property and passed straight to getFields.
    final Transaction diffTransaction = (Transaction) transaction.getProperty("Transaction.Diff");
    
    final Fields fields = getFields(transaction, direction);
    final Fields diffFields = getFields(diffTransaction, direction);
    
    // Missing headers become empty text; "".split("\n") yields one empty string, so the missing
    // side appears as a single blank line rather than no lines.
    String fieldsSrc = fields != null ? fields.toString() : "";
    String diffSrc = diffFields != null ? diffFields.toString() : "";
    String[] srcLines = fieldsSrc.split("\n");
    String[] diffLines = diffSrc.split("\n");

    // The diff type is used raw, which is why unchecked warnings are suppressed; its change list
    // is shown against the same two line arrays it was computed from.
    org.galrovia.SequenceDiff diff = new org.galrovia.SequenceDiff<>(srcLines, diffLines);
    List changes = diff.getChanges();
    
    diffView.showDiff(srcLines, diffLines, changes);
  }

  @Override
  public void addMouseListener(MouseListener l)
  {
    diffView.getComponent().addMouseListener(l);
  }

  @Override
  public void clear()
  {
    diffView.clear();
  }

  @Override
  public JComponent getComponent()
  {
    return diffView.getComponent();
  }
}
