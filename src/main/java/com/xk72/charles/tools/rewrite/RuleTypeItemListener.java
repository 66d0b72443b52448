/*
 * Adjusts the rule panel when the rule type selection changes. It turns the match, replace and
 * value sections on or off, disables some header widgets and sets the value section's border
 * title. Sections are switched through rulePanel.setPanelEnabled, and the header widgets are
 * reached as fields of rulePanel.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.FormUtils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

class RuleTypeItemListener implements ItemListener {
  final JPanel matchPanel;
  final JPanel replacePanel;
  final JPanel valuePanel;
  final JLabel matchLabel;
  final JLabel valueLabel;
  final RewriteRulePanel rulePanel;

  RuleTypeItemListener(RewriteRulePanel rulePanel, JPanel matchPanel, JPanel replacePanel, JPanel valePanel, JLabel matchLabel, JLabel valueLabel) {
    this.rulePanel = rulePanel;
    this.matchPanel = matchPanel;
    this.replacePanel = replacePanel;
    this.valuePanel = valePanel;
    this.matchLabel = matchLabel;
    this.valueLabel = valueLabel;
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    // A selection change also fires DESELECTED for the old item; that event is ignored so the
    // panel follows only the newly selected type.
    if(e.getStateChange() == ItemEvent.SELECTED) {
      // The caption is "Replace" for every type except Add Header, which sets it to "New".
      String valuePanelCaption = "Replace";
      if(e.getItem() == "Add Header") {
        rulePanel.setPanelEnabled(matchPanel, true);
        rulePanel.setPanelEnabled(replacePanel, true);
        rulePanel.setPanelEnabled(valuePanel, true);
        valuePanelCaption = "New";
      } else
      if(e.getItem() == "Remove Header") {
        rulePanel.setPanelEnabled(matchPanel, true);
        rulePanel.setPanelEnabled(replacePanel, true);
        rulePanel.setPanelEnabled(valuePanel, false);
      } else
      if(e.getItem() == "Host" || e.getItem() == "Path" || e.getItem() == "URL" || e.getItem() == "Response Status") {
        // Host, Path, URL and Response Status disable the match section and also turn off the
        // match and value labels and the three header fields.
        rulePanel.setPanelEnabled(matchPanel, false);
        rulePanel.setPanelEnabled(replacePanel, true);
        rulePanel.setPanelEnabled(valuePanel, true);
        matchLabel.setEnabled(false);
        rulePanel.matchHeader.setEnabled(false);
        rulePanel.regexHeader.setEnabled(false);
        valueLabel.setEnabled(false);
        rulePanel.newHeader.setEnabled(false);
      } else
      if(e.getItem() == "Body") {
        rulePanel.setPanelEnabled(matchPanel, true);
        rulePanel.setPanelEnabled(replacePanel, true);
        rulePanel.setPanelEnabled(valuePanel, true);
        // Body keeps all three sections on but still disables the match and value labels and the
        // three header fields.
        matchLabel.setEnabled(false);
        rulePanel.matchHeader.setEnabled(false);
        rulePanel.regexHeader.setEnabled(false);
        valueLabel.setEnabled(false);
        rulePanel.newHeader.setEnabled(false);
      } else
      if(e.getItem() == "Add Query Param" ||
         e.getItem() == "Modify Query Param") {
        
        // Add Query Param and Modify Query Param disable the match section and keep the replace
        // and value sections on.
        rulePanel.setPanelEnabled(matchPanel, false);
        rulePanel.setPanelEnabled(replacePanel, true);
        rulePanel.setPanelEnabled(valuePanel, true);
        
      } else
      if(e.getItem() == "Remove Query Param") {
        
        // Remove Query Param disables the value section as well as the match section.
        rulePanel.setPanelEnabled(matchPanel, false);
        rulePanel.setPanelEnabled(replacePanel, true);
        rulePanel.setPanelEnabled(valuePanel, false);

      } else 
      {
        // Any other type enables all three sections.
        rulePanel.setPanelEnabled(matchPanel, true);
        rulePanel.setPanelEnabled(replacePanel, true);
        rulePanel.setPanelEnabled(valuePanel, true);
      }
      
      FormUtils.setTitledBorder(valuePanel, valuePanelCaption);
      
    }
  }
}
