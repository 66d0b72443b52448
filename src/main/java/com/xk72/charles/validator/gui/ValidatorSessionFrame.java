/*
 * Session window for a validation run. It routes the selection to one of three viewers: a single
 * transaction goes to the transaction view, a single Path goes to the path view, and several nodes
 * go to the summary. It keeps the title showing the invalid count and progress and shows popups
 * for the selection. While it is the active target, it points the shared repeat action at Repeat &
 * Validate. Clicking a message in the transaction view ends in select, which moves that view to
 * the hit.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.ActionHolder;
import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.session.AbstractSessionFrame;
import com.xk72.charles.gui.session.popups.ValidatorMultipleNodePopupMenu;
import com.xk72.charles.gui.session.popups.ValidatorTransactionPopupMenu;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.validator.ValidationStatistics;
import com.xk72.charles.validator.ValidatorSession;
import com.xk72.charles.validator.ValidatorTransaction;

import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.Action;

public class ValidatorSessionFrame extends AbstractSessionFrame {

  private ValidatorTransactionViewFrame transactionViewer;
  private ValidatorPathViewFrame pathViewer;
  private ValidatorSummaryViewFrame summaryViewer;

  /**
   * Shared by all frames and bumped by the constructor that takes no file, so the first such frame
   * is "Validation 1" and the next is "Validation 2".
   */
  private static int sessionCount = 1;

  public ValidatorSessionFrame(ValidatorSession session, File file) {
    super(session, file);
  }

  public ValidatorSessionFrame(ValidatorSession session) {
    super(session, "Validation " + sessionCount++);
  }

  @Override
  public void select(ModelNodeHit hit) {
    // After the base selection, the transaction viewer shows the hit's node and switches to the
    // request or response tab that holds it.
    super.select(hit);
    transactionViewer.showHit(hit);
  }

  @Override
  protected void init() {
    transactionViewer = new ValidatorTransactionViewFrame(this);
    pathViewer = new ValidatorPathViewFrame(this);
    summaryViewer = new ValidatorSummaryViewFrame(this);
    super.init();
  }

  @Override
  protected void viewModelNode(ModelNode node) {
    // A single node of any other type leaves the current view panel unchanged.
    if (node instanceof ValidatorTransaction) {
      transactionViewer.show(node);
      setCurrentViewPanel(transactionViewer);
    }
    else if (node instanceof Path) {
      pathViewer.show(node);
      setCurrentViewPanel(pathViewer);
    }
  }

  @Override
  protected void viewModelNodes(ModelNode[] nodes) {
    summaryViewer.show(nodes);
    setCurrentViewPanel(summaryViewer);
  }

  @Override
  protected void setTitleFromName(String tabTitle) {
    ValidationStatistics stats = new ValidationStatistics();
    stats.add(session);
    // For example, 7 of 10 complete rounds to 70, giving "Name (2 invalid, 70% complete)"; at 100
    // the percentage is dropped. With no transactions, 0.0/0 is NaN, which Math.round turns into
    // 0.
    int percentComplete = (int) Math.round((double) stats.getCompleteCount() * 100 / stats.getTotal());
    if (percentComplete < 100) {
      super.setTitleFromName(tabTitle + " (" + stats.getInvalidCount() + " invalid, " + percentComplete + "% complete)");
    }
    else {
      super.setTitleFromName(tabTitle + " (" + stats.getInvalidCount() + " invalid)");
    }
  }

  @Override
  protected boolean showPopup(ModelNode[] selectedNodes, Navigator<ModelNode> navigator, MouseEvent e) {
    // A single transaction gets the transaction menu, and any other selection, single or multiple,
    // gets the multiple-node menu. A popup is always shown, so this always returns true.
    if (selectedNodes.length == 1) {
      ModelNode selectedNode = selectedNodes[0];
      if (selectedNode instanceof ValidatorTransaction) {
        new ValidatorTransactionPopupMenu((ValidatorTransaction)selectedNode, navigator).show(e);
        return true;
      }
      else {
        new ValidatorMultipleNodePopupMenu(selectedNodes, navigator).show(e);
        return true;
      }
    }
    else {
      new ValidatorMultipleNodePopupMenu(selectedNodes, navigator).show(e);
      return true;
    }
  }

  /**
   * One instance, reused whenever there is a selection.
   */
  private final Action repeatAndValidateTransactionAction = new RepeatAndValidateSelectionAction(this, "Repeat & Validate");

  @Override
  protected void switchSelectionActions() {
    super.switchSelectionActions();
    // Only the frame that is the switchboard's active target may rebind the shared action holders.
    if (!actionSwitchboard.isActiveTarget(this)) return;

    ActionHolder repeatTransactionsActionType = actionSwitchboard.getActionHolder("repeatTransactionAction");
    ActionHolder composeActionType = actionSwitchboard.getActionHolder("compose");
    ActionHolder composeNewActionType = actionSwitchboard.getActionHolder("composeNew");
    ActionHolder validateTransactionActionType = actionSwitchboard.getActionHolder("validateTransactionAction");
    ActionHolder publishTransactionActionType = actionSwitchboard.getActionHolder("publishTransactionAction");

    ModelNode[] selection = activeNavigator().getSelectedNodes();
    // Compose, compose new, validate and publish are cleared in both branches; only the repeat
    // holder depends on whether anything is selected.
    if (selection == null) {
      repeatTransactionsActionType.setAction(null);
      composeActionType.setAction(null);
      composeNewActionType.setAction(null);
      validateTransactionActionType.setAction(null);
      publishTransactionActionType.setAction(null);
    }
    else {
      repeatTransactionsActionType.setAction(repeatAndValidateTransactionAction);
      composeActionType.setAction(null);
      composeNewActionType.setAction(null);
      validateTransactionActionType.setAction(null);
      publishTransactionActionType.setAction(null);
    }
  }

}
