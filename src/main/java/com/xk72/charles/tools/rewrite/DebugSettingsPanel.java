/*
 * Adds a "Debug in Error Log" checkbox to the inherited tool mode panel; the debugging flag lives
 * only in that checkbox and is read and written through isDebugging and setDebugging.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.tools.gui.ToolModePanel;

import javax.swing.JCheckBox;

class DebugSettingsPanel extends ToolModePanel {
  private final JCheckBox debugCheckBox = new JCheckBox("Debug in Error Log");
  
  final RewriteTool$MySettingsPanel settingsPanel;
  
  public DebugSettingsPanel(RewriteTool$MySettingsPanel settingsPanel) {
    super(settingsPanel.getTitle(), 1);
    this.settingsPanel = settingsPanel;
    
    panel.add(debugCheckBox);
  }
  
  public boolean isDebugging() {
    return debugCheckBox.isSelected(); 
  }
  
  public void setDebugging(boolean enabled) {
    debugCheckBox.setSelected(enabled);
  }
}
