/*
 * Tree table describing one validation transaction: its URL, status, content type, any failure,
 * and its warnings and errors as child rows. buildNodes creates the rows once and setNodes refills
 * them each time. Message rows are rebuilt on every call. The Failure row is inserted or removed
 * so that it is present only while the transaction has an exception.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.general.GeneralViewerSpec;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.lib.DomainListCodec;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.ValidatorMessage;
import com.xk72.charles.validator.ValidatorTransaction;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.RemoteServerClosedConnectionException;

public class ValidatorTransactionDetailPanel extends GeneralViewerSpec {

  /**
   * Shown when the response has no header or no content type.
   */
  private static final String NO_VALUE = "-";

  protected DefaultTreeTableNode rootNode = new DefaultTreeTableNode();
  private final DefaultTreeTableModel tableModel = new DefaultTreeTableModel(rootNode);

  private DefaultTreeTableNode urlNode;
  private DefaultTreeTableNode statusNode;
  private DefaultTreeTableNode contentTypeNode;
  private DefaultTreeTableNode failureNode;
  private DefaultTreeTableNode warningsNode;
  private DefaultTreeTableNode errorsNode;

  public ValidatorTransactionDetailPanel() {
    tableModel.addColumn("Name");
    tableModel.addTypedColumn("Value", String.class);
    buildNodes();
  }

  @Override
  public TreeTableModel createTreeModel() {
    return tableModel;
  }

  /**
   * Row order here is the display order. The Failure row starts in the tree and is taken out on
   * the first transaction without an exception.
   */
  protected void buildNodes() {
    urlNode = new DefaultTreeTableNode("URL");
    rootNode.add(urlNode);
    statusNode = new DefaultTreeTableNode("Status");
    rootNode.add(statusNode);
    contentTypeNode = new DefaultTreeTableNode("Content-Type");
    rootNode.add(contentTypeNode);
    failureNode = new DefaultTreeTableNode("Failure");
    rootNode.add(failureNode);
    warningsNode = new DefaultTreeTableNode("Warnings");
    rootNode.add(warningsNode);
    errorsNode = new DefaultTreeTableNode("Errors");
    rootNode.add(errorsNode);
  }

  @Override
  public void setNodes(ModelNode[] nodes) {
    // Only the first node is shown, so the array must hold at least one ValidatorTransaction.
    ValidatorTransaction transaction = (ValidatorTransaction)nodes[0];
    showTransaction(transaction);
  }

  private void showTransaction(ValidatorTransaction transaction) {
    urlNode.setValue(transaction.toString());

    if (transaction.getSource().getResponseHeader() != null) {
      contentTypeNode.setValue(ContentTypes.getContentTypeOrDefault(transaction.getSource().getResponseHeader(), NO_VALUE));
    }
    else {
      contentTypeNode.setValue(NO_VALUE);
    }

    // A complete transaction is Failed when it failed and otherwise Valid or Invalid; an
    // incomplete one is Waiting.
    if (transaction.isComplete()) {
      if (!transaction.isFailed()) {
        statusNode.setValue(transaction.isValid() ? "Valid" : "Invalid");
      }
      else {
        statusNode.setValue("Failed");
      }
    }
    else {
      statusNode.setValue("Waiting");
    }

    warningsNode.setValue(transaction.getWarningCount());
    errorsNode.setValue(transaction.getErrorCount());
    // Old message rows are dropped first, so showing another transaction does not add to the
    // previous one's messages.
    warningsNode.removeAllChildren();
    errorsNode.removeAllChildren();

    if (transaction.getWarnings() != null && !transaction.getWarnings().isEmpty()) {
      DefaultTreeTableNode messageNode;
      for (ValidatorMessage warningMessage : transaction.getWarnings()) {
        messageNode = createMessageNode(warningMessage);
        warningsNode.add(messageNode);
      }
    }

    if (transaction.getErrors() != null && !transaction.getErrors().isEmpty()) {
      DefaultTreeTableNode messageNode;
      for (ValidatorMessage errorMessage : transaction.getErrors()) {
        messageNode = createMessageNode(errorMessage);
        errorsNode.add(messageNode);
      }
    }

    boolean showFailureNode = false;
    if (transaction.getException() != null) {
      Exception e = transaction.getException();
      // Proxy and closed-connection errors show their own message; other exceptions are turned
      // into text by DomainListCodec.getMessage.
      if (e instanceof ProxyException || e instanceof RemoteServerClosedConnectionException) {
        failureNode.setValue(e.getMessage());
      }
      else {
        failureNode.setValue(DomainListCodec.getMessage(e));
      }
      showFailureNode = true;
    }

    tableModel.reload();
    tableModel.updateLayout();

    // The failure row is only shown while the transaction has an exception
    if (showFailureNode) {
      // The row goes back right after Status, and listeners are told of the insert so the table
      // shows it.
      if (!rootNode.contains(failureNode)) {
        rootNode.insertChildAfter(failureNode, statusNode);
        tableModel.fireNodesInserted(new Object[] { rootNode }, new Object[] { failureNode });
      }
    }
    else {
      // The index is read before removal because the removal event must carry the row's old
      // position.
      int failureNodeIndex = rootNode.indexOf(failureNode);
      if (failureNodeIndex != -1) {
        rootNode.remove(failureNodeIndex);
        tableModel.fireNodesRemoved(new Object[] { rootNode }, new int[] { failureNodeIndex }, new Object[] { failureNode });
      }
    }

  }

  private DefaultTreeTableNode createMessageNode(ValidatorMessage message) {
    String nodeName;
    if (message.getLine() != null) {
      nodeName = "Line " + message.getLine() + (message.getCol() != null ? " Col " + message.getCol() : "");
    }
    else {
      nodeName = "General";
    }
    DefaultTreeTableNode messageNode = new DefaultTreeTableNode(nodeName, message);
    // The message becomes the user object that ValidatorMessageTextPanel's click listener reads to
    // find the message in the response body.
    messageNode.setUserObject(message);
    return messageNode;
  }

  @Override
  public void clear() {
  }

}
