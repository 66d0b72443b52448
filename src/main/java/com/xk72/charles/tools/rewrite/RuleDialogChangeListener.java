/*
 * Applies the rule from the rule dialog to the rules table each time the dialog reports a change:
 * index -1 appends it as a new row, and any other index replaces that row.
 */
package com.xk72.charles.tools.rewrite;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class RuleDialogChangeListener implements ChangeListener {
  final int index;
  final RewriteRule rule;
  final RewriteSetPanel setPanel;

  RuleDialogChangeListener(RewriteSetPanel setPanel, int index, RewriteRule rule) {
    this.setPanel = setPanel;
    this.index = index;
    this.rule = rule;
  }

  @Override
  public void stateChanged(ChangeEvent e) {
    if(index == -1) {
      setPanel.rulesTableModel.addRow(rule);
    }
    else {
      setPanel.rulesTableModel.setRowAt(index, rule);
    }
  }
}
