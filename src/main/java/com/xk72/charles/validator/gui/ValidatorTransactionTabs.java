package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.transaction.ViewerTabs;

import javax.swing.JTabbedPane;

/**
 * Request and response tabs that refresh the owning transaction frame when asked.
 */
class ValidatorTransactionTabs extends ViewerTabs {
  final ValidatorTransactionViewFrame viewFrame;

  ValidatorTransactionTabs(ValidatorTransactionViewFrame viewFrame, JTabbedPane tabbedPane) {
    super(tabbedPane);
    this.viewFrame = viewFrame;
  }

  @Override
  protected void afterTabsUpdated() {
    // The first call comes from the ViewerTabs constructor, before viewFrame is set.
    if (viewFrame != null) {
      viewFrame.refresh();
    }
  }

}
