/*
 * Shows a transaction and its paired transaction side by side as two aligned tree tables in a
 * horizontal split pane. setNodes takes the first node as the left transaction and reads its
 * "Transaction.Diff" property for the right one. It loads each into its own viewer spec and diffs
 * the two resulting tree models into a pair of models, one per side. Each side gets its own table
 * and scroll pane, and the two are then linked so that matching rows stay together. reset clears
 * both viewer specs after the base state.
 */
package com.xk72.charles.gui.transaction.diff.viewers;

import com.xk72.charles.gui.lib.ScrollPaneSynchronizer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TreeUtils;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;
import com.xk72.charles.gui.transaction.diff.DiffTreeTableModel;
import com.xk72.charles.gui.transaction.general.GeneralViewerPane;
import com.xk72.charles.gui.transaction.general.GeneralViewerSpec;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class DiffGeneralPanel extends GeneralViewerPane
{
  private final GeneralViewerSpec leftViewer;
  private final GeneralViewerSpec rightViewer;
  private final JSplitPane splitPane;

  public DiffGeneralPanel(GeneralViewerSpec leftViewer, GeneralViewerSpec rightViewer)
  {
    this.leftViewer = leftViewer;
    this.rightViewer = rightViewer;
    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    // A resize weight of 0.5 gives each side half of any extra width, so both halves keep equal
    // width as the window grows.
    splitPane.setResizeWeight(0.5);
    splitPane.putClientProperty("myClientProperty", this);
  }

  @Override
  public Component getView()
  {
    return splitPane;
  }

  @Override
  public void setNodes(ModelNode[] nodes)
  {
    super.setNodes(nodes);

    // nodes must hold at least one Transaction; only index 0 is read and any further nodes are
    // ignored.
    Transaction leftTransaction = (Transaction) nodes[0];
    Transaction rightTransaction = (Transaction) leftTransaction.getProperty("Transaction.Diff");

    leftViewer.setNodes(new ModelNode[] { leftTransaction });
    rightViewer.setNodes(new ModelNode[] { rightTransaction });

    // The viewers must receive their nodes before createTreeModel is called, because the models
    // are built from what was just set; element 0 of the result feeds the left table and element 1
    // the right.
    DiffTreeTableModel[] diffModels = DiffTreeTableModel.diff(leftViewer.createTreeModel(), rightViewer.createTreeModel());

    DiffJTreeTable leftTable = new DiffJTreeTable(diffModels[0])
    {
      @Override
      public void doLayout()
      {
        // Before the default layout runs, column 0 is packed to its content with a margin of 5 and
        // column 1 takes the remaining width.
        TableUtils.packColumn(this, 0, 5);
        TableUtils.fillColumn(this, 1);
        super.doLayout();
      }
    };
    JScrollPane leftScrollPane = buildScrollPane(leftTable);
    leftTable.prepareStyle();

    DiffJTreeTable rightTable = new DiffJTreeTable(diffModels[1])
    {
      @Override
      public void doLayout()
      {
        // Same layout rule as the left table, so the columns of both sides line up.
        TableUtils.packColumn(this, 0, 5);
        TableUtils.fillColumn(this, 1);
        super.doLayout();
      }
    };
    JScrollPane rightScrollPane = buildScrollPane(rightTable);
    rightTable.prepareStyle();

    // Scrolling one pane moves the other, and the two trees are linked so the paired rows stay
    // aligned.
    ScrollPaneSynchronizer.synchronize(leftScrollPane, rightScrollPane);
    TreeUtils.linkTrees(leftTable.getTree(), rightTable.getTree(), true);
    
    // Setting both components on every call replaces the tables built by any earlier setNodes.
    splitPane.setLeftComponent(leftScrollPane);
    splitPane.setRightComponent(rightScrollPane);
  }

  @Override
  public void reset()
  {
    super.reset();
    leftViewer.clear();
    rightViewer.clear();
  }
}
