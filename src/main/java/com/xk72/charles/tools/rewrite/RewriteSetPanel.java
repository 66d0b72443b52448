/*
 * Edits one RewriteSet through a name field, a host patterns table and a rules table. The name
 * reaches the set on each keystroke through RewriteSetNameListener and again in save. Host
 * patterns are copied into a new LocationPatternConfiguration only in save. Rules change through
 * the rules table model, which wraps set.getRules(), and through the rule dialog.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.ValueBinding;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.JTextField;

class RewriteSetPanel extends SettingsPanel {
  private final RewriteSet set;
  final RewriteSetPanel$RewriteRulesTableModel rulesTableModel;
  private final LocationsTableHelper hostsTable;

  final JTextField nameField = new JTextField();
  
  /**
   * Standalone preview that shows the panel for an empty set.
   */
  public static void main(String args[]) {
    new RewriteSetPanel(new RewriteSet()).test();
  }
    
  public RewriteSetPanel(final RewriteSet set) {
    super("Rewrite Set");
    
    this.set = set;

    nameField.setText(set.getName());
    nameField.getDocument().addDocumentListener(new RewriteSetNameListener(this, set));
    
    rulesTableModel = new RewriteSetPanel$RewriteRulesTableModel(this, set.getRules());
    ValueBinding<RewriteRule> rulesTable = new ValueBinding<RewriteRule>(rulesTableModel);
    rulesTable.getTable().setShowGrid(false);
    rulesTable.getTable().setRowSelectionAllowed(true);
    // The first two rules columns are capped at 30 and 60 pixels wide.
    rulesTable.getTable().getColumnModel().getColumn(0).setMaxWidth(30);
    rulesTable.getTable().getColumnModel().getColumn(1).setMaxWidth(60);
    rulesTable.setRowEditor(new RewriteRulesTableListener(this));
    
    setLayout(FormUtils.createFormLayout());
    
    add(new JLabel("Name:"), "label");
    add(nameField);
    
    hostsTable = new LocationsTableHelper(set.getHosts().getLocationPatterns());
    hostsTable.addTo(this, "span,grow");
    
    rulesTable.addTo(this, "span,grow");
  }
  
  /**
   * The dialog is not modal, so setVisible returns at once. The rules table changes later, when
   * the dialog fires a change event to RuleDialogChangeListener, which appends the rule for index
   * -1 or replaces the row at index.
   */
  final void openRuleDialog(RewriteRule rule, int index) {
    RewriteRulePanel rulePanel = new RewriteRulePanel();
    rulePanel.setRule(rule);
    SettingsDialog.SubSettingsDialog dialog = new SettingsDialog.SubSettingsDialog(this, "Rewrite Rule", rulePanel);
    dialog.addChangeListener(new RuleDialogChangeListener(this, index, rule));
    dialog.setModal(false);
    dialog.setVisible(true);
  }
  
  @Override
  public boolean save() {
    // Editing in the host table is stopped before its rows are read.
    TableUtils.stopEditing((Container) hostsTable.getTable());
    
    set.setName(nameField.getText());
    set.setHosts(new LocationPatternConfiguration(hostsTable.getTableModel().getRows()));
    
    return true;
  }
}
