/*
 * When the tool mode panel reports a change and the tool is now disabled, the set editor is
 * replaced by an empty panel after setRightPanel saves it; enabling the tool changes nothing here.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.FormUtils;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ToolModeChangeListener implements ChangeListener {
  final RewriteTool tool;
  final RewriteTool$MySettingsPanel settingsPanel;

  ToolModeChangeListener(RewriteTool$MySettingsPanel settingsPanel, RewriteTool tool) {
    this.settingsPanel = settingsPanel;
    this.tool = tool;
  }

  @Override
  public void stateChanged(ChangeEvent e) {
    if(!settingsPanel.pMode.isToolEnabled()) {
      settingsPanel.setRightPanel(new JPanel(FormUtils.createPanelLayout()));
    }
  }
}
