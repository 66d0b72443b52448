/*
 * Tabbed view of one validation transaction: a Validator tab with the message tree, plus request
 * and response tabs from ValidatorTransactionTabs. Menu shortcuts and the tab actions switch tabs,
 * and showHit moves to the tab that holds a hit.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.TransactionDetailPane;
import com.xk72.charles.gui.transaction.ViewerTabs;
import com.xk72.charles.gui.transaction.frames.AbstractTabbedModelViewFrame;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.ValidatorTransaction;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class ValidatorTransactionViewFrame extends AbstractTabbedModelViewFrame {

  /**
   * These fields are package-visible so that the tab actions can reach them.
   */
  final ValidatorMessageTextPanel messagePanel;
  final ViewerTabs tabs;

  protected final AbstractAction validatorAction = new ValidatorTabAction(this, "Validator");
  private final AbstractAction requestAction = new RequestTabAction(this, "Request");
  private final AbstractAction responseAction = new ResponseTabAction(this, "Response");

  public ValidatorTransactionViewFrame(NodeSelector parentFrame) {
    super(parentFrame);
    messagePanel = new ValidatorMessageTextPanel(new ValidatorTransactionDetailPanel(), parentFrame);
    tabbedPane.add(messagePanel.getTitle(), messagePanel.getView());
    tabs = new ValidatorTransactionTabs(this, tabbedPane);
  }

  @Override
  public boolean accepts(Object modelObject) {
    return modelObject instanceof ValidatorTransaction;
  }

  @Override
  public void modelDescendantChanged(ModelEvent modelEvent) {
  }

  public void showHit(ModelNodeHit hit) {
    show(hit.getNode());
    // Codes 1, 2 and 16 open the request tab, and 4 and 8 open the response tab, which then shows
    // the hit. 8 is the code findMessageHit uses, so message clicks land in the response. Other
    // codes show the node without changing tab.
    switch (hit.getWhere()) {
      case 1:
      case 2:
      case 16: {
        TransactionDetailPane detailPane = tabs.getRequestPane();
        tabbedPane.setSelectedComponent(detailPane.getView());
        detailPane.showHit(hit);
        break;
      }
      case 4:
      case 8: {
        TransactionDetailPane detailPane = tabs.getResponsePane();
        tabbedPane.setSelectedComponent(detailPane.getView());
        detailPane.showHit(hit);
        break;
      }
      default:
        break;
    }
  }

  @Override
  protected void addMenuItems(ViewMenu menu) {
    // Menu key plus 1, 2 and 3 selects the Validator, Request and Response tabs.
    menu.add(validatorAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    menu.add(requestAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    menu.add(responseAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
  }

  @Override
  protected void loadContent(Object content) {
    showNodes(new ModelNode[] { (ModelNode)content });
  }

  @Override
  public boolean canClose() {
    // The frame closes only if both the base frame and the message panel allow it.
    if (!super.canClose()) {
      return false;
    }
    return messagePanel.canClose();
  }

  @Override
  public void reset() {
    super.reset();
    messagePanel.reset();
  }

}
