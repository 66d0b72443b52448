/*
 * Routes the rules table's edit-row and new-row actions to the set panel's rule dialog.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.RowEditor;
import com.xk72.charles.gui.lib.RowTableModel;

class RewriteRulesTableListener implements RowEditor {
  final RewriteSetPanel panel;

  RewriteRulesTableListener(RewriteSetPanel panel) {
    this.panel = panel;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public void editRow(int rowIndex, RowTableModel someTableModel) {
    // Passes the row index so that the dialog's change listener later replaces that same row.
    panel.openRuleDialog(panel.rulesTableModel.getRuleAt(rowIndex), rowIndex);
  }
  
  public void addRule(RewriteRule rule, RowTableModel<RewriteRule> tableModel) {
    // Index -1 tells RuleDialogChangeListener to append the rule as a new row instead of replacing
    // one.
    panel.openRuleDialog(rule, -1);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public void newRow(Object row, RowTableModel someTableModel) {
    addRule((RewriteRule)row, someTableModel);
  }
}
