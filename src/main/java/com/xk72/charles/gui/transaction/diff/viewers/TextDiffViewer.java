/*
 * Shows a line-by-line diff of the decoded body text of a transaction against its paired
 * "Transaction.Diff" transaction, for the same direction. Each body is decoded using the charset
 * rules of its own header fields, split on newlines and run through a sequence diff. DiffPanel
 * then renders both line arrays with the change list. The viewer is offered only when the first
 * transaction has a body stream.
 */
package com.xk72.charles.gui.transaction.diff.viewers;

import com.xk72.charles.gui.transaction.diff.DiffPanel;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JComponent;

public class TextDiffViewer extends AbstractTransactionViewer
{
  private final DiffPanel diffView = new DiffPanel();

  @Override
  public boolean canView(Transaction transaction, int direction)
  {
    // Only the first transaction's body is checked here; the paired transaction may have no body,
    // in which case its side is empty.
    return getBodyStream(transaction, direction) != null;
  }

  @Override
  public String getTitle()
  {
    return "Text";
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setTransaction(Transaction transaction, int direction)
  {
    final Transaction diffTransaction = (Transaction) transaction.getProperty("Transaction.Diff");

    final Fields fields = getFields(transaction, direction);
    final byte[] srcData = getBodyBytes(transaction, direction);

    final Fields diffFields = getFields(diffTransaction, direction);
    final byte[] diffData = getBodyBytes(diffTransaction, direction);

    // Each body is decoded with its own header fields, so the two sides can use different
    // charsets; a null body becomes empty text.
    String srcText = srcData != null ? ContentTypes.decodeText(fields, srcData) : "";
    String diffText = diffData != null ? ContentTypes.decodeText(diffFields, diffData) : "";

    // Splitting on "\n" leaves any "\r" from CRLF line ends on each line, and String.split drops
    // trailing empty strings: "a\nb\n\n" gives ["a", "b"].
    String[] srcLines = srcText.split("\n");
    String[] diffLines = diffText.split("\n");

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
