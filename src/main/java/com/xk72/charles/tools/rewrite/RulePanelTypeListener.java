/*
 * Calls replaceChanged on the rule panel for every item event, so both selecting and deselecting
 * trigger it.
 */
package com.xk72.charles.tools.rewrite;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class RulePanelTypeListener implements ItemListener {
  final RewriteRulePanel panel;

  RulePanelTypeListener(RewriteRulePanel panel) {
    this.panel = panel;
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    panel.replaceChanged();
  }
}
