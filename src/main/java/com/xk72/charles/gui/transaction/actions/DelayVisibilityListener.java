/*
 * Shows the request and repeat delay labels and their matching max delay fields on the settings
 * panel when the watched item becomes selected, and hides all four when it is deselected. The
 * delay controls are visible only while the option is on.
 */
package com.xk72.charles.gui.transaction.actions;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;

class DelayVisibilityListener
  implements ItemListener
{
  final AdvancedRepeatAction action;
  final JLabel requestDelayLabel;
  final JLabel repeatDelayLabel;
  final AdvancedRepeatAction.MySettingsPanel panel;
  
  DelayVisibilityListener(AdvancedRepeatAction.MySettingsPanel panel, AdvancedRepeatAction action, JLabel requestDelayLabel, JLabel repeatDelayLabel)
  {
    this.panel = panel;
    this.action = action;
    this.requestDelayLabel = requestDelayLabel;
    this.repeatDelayLabel = repeatDelayLabel;
  }
  
  public void itemStateChanged(ItemEvent e)
  {
    // ItemEvent.SELECTED is 1, so a DESELECTED event gives false.
    boolean enable = e.getStateChange() == 1;
    
    this.requestDelayLabel.setVisible(enable);
    this.panel.maxRequestDelay.setVisible(enable);
    this.repeatDelayLabel.setVisible(enable);
    this.panel.maxRepeatDelay.setVisible(enable);
  }
}
