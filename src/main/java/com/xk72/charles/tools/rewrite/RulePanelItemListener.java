/*
 * Calls matchChanged on the rule panel for every item state change, selected and deselected alike.
 */
package com.xk72.charles.tools.rewrite;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class RulePanelItemListener implements ItemListener {
  final RewriteRulePanel panel;

  RulePanelItemListener(RewriteRulePanel panel) {
    this.panel = panel;
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    panel.matchChanged();
  }
}
