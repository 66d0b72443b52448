/*
 * Tree table of validation counts for a set of nodes: requests split into valid, invalid, failed
 * and waiting, plus warning and error totals. setNodes gathers ValidationStatistics from the nodes
 * and writes the numbers into rows that buildNodes creates once.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.general.GeneralViewerSpec;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.ValidationStatistics;

public class ValidatorSummaryPanel extends GeneralViewerSpec {

  protected DefaultTreeTableNode rootNode = new DefaultTreeTableNode();
  private final DefaultTreeTableModel tableModel = new DefaultTreeTableModel(rootNode);

  private DefaultTreeTableNode requestsNode;
  private DefaultTreeTableNode warningsNode;
  private DefaultTreeTableNode errorsNode;

  public ValidatorSummaryPanel() {
    tableModel.addColumn("Name");
    tableModel.addTypedColumn("Value", String.class);
    buildNodes();

  }

  /**
   * Called from the constructor. Subclasses override it to add their rows before calling super, so
   * these summary rows come after theirs.
   */
  protected void buildNodes() {
    requestsNode = createRequestsNode();
    rootNode.add(requestsNode);
    warningsNode = new DefaultTreeTableNode("Warnings");
    rootNode.add(warningsNode);
    errorsNode = new DefaultTreeTableNode("Errors");
    rootNode.add(errorsNode);
  }

  @Override
  public TreeTableModel createTreeModel() {
    return tableModel;
  }

  @Override
  public void setNodes(ModelNode[] content) {
    ValidationStatistics stats = new ValidationStatistics();
    // A null array leaves the statistics empty, so every row shows 0; clear relies on this.
    if (content != null) {
      stats.addAll(content);
    }
    // Children are read by position, so indexes 0 to 3 must match the order in createRequestsNode.
    // Waiting is total minus complete, so 10 requests with 7 complete show 3.
    requestsNode.setValue(stats.getTotal());
    ((DefaultTreeTableNode)requestsNode.getChildAt(0)).setValue(stats.getValidCount());
    ((DefaultTreeTableNode)requestsNode.getChildAt(1)).setValue(stats.getInvalidCount());
    ((DefaultTreeTableNode)requestsNode.getChildAt(2)).setValue(stats.getFailedCount());
    ((DefaultTreeTableNode)requestsNode.getChildAt(3)).setValue(stats.getTotal() - stats.getCompleteCount());

    warningsNode.setValue(stats.getWarningCount());
    errorsNode.setValue(stats.getErrorCount());
    tableModel.reload();
  }

  @Override
  public void clear() {
    setNodes(null);
  }

  private DefaultTreeTableNode createRequestsNode() {
    DefaultTreeTableNode node = new DefaultTreeTableNode("Requests");
    node.add(new DefaultTreeTableNode("Valid"));
    node.add(new DefaultTreeTableNode("Invalid"));
    node.add(new DefaultTreeTableNode("Failed"));
    node.add(new DefaultTreeTableNode("Waiting"));
    return node;
  }

}
