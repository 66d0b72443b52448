/*
 * Implements the "Warnings" settings page. Two checkboxes mirror the user-interface
 * configuration's prompt flags: they are loaded in the constructor and written back only when
 * save() runs. A "Reset Warnings" button is handled by ClearWarningsListener.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.UserInterfaceConfiguration;

import javax.swing.JButton;
import javax.swing.JCheckBox;

public class PromptsSettingsPanel extends SettingsPanel {

  private final JCheckBox bPromptToSaveSessions = new JCheckBox("Prompt to save sessions");
  private final JCheckBox bPromptToClearSessions = new JCheckBox("Warn when clearing a session");
  private final JButton bResetWarnings = new JButton("Reset Warnings");

  public PromptsSettingsPanel() {
    super("Warnings");

    final UserInterfaceConfiguration c = ctx.getConfiguration().getUserInterfaceConfiguration();
    bPromptToSaveSessions.setSelected(c.isPromptToSaveSessions());
    bPromptToClearSessions.setSelected(c.isPromptToClearSession());
    bResetWarnings.addActionListener(new ClearWarningsListener(this));

    add(bPromptToSaveSessions);
    add(bPromptToClearSessions);
    // The layout constraints stop the button from stretching and give it at least the standard
    // button width.
    add(bResetWarnings, "grow 0, wmin button");
  }

  /**
   * Builds the panel on its own for a quick visual check via test().
   */
  public static void main(String[] args) {
    new PromptsSettingsPanel().test();
  }

  @Override
  public boolean save() {
    final UserInterfaceConfiguration c = ctx.getConfiguration().getUserInterfaceConfiguration();
    c.setPromptToSaveSessions(bPromptToSaveSessions.isSelected());
    c.setPromptToClearSession(bPromptToClearSessions.isSelected());
    // No validation is needed for two booleans, so saving never fails.
    return true;
  }
}
