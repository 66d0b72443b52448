/*
 * Exposes the main frame's composeAction as a tool named Compose, fetched from the action
 * switchboard on each call.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ComposeTool extends ActionOnlyCharlesTool {
	public ComposeTool() {
		super("Compose");
	}

	@Override
	public Action getAction() {
		return CharlesFrame.getInstance().getActionSwitchboard().composeAction;
	}

	@Override
	public KeyStroke getAccelerator() {
		// Uses the same M key as ComposeNewTool, which adds Shift, so the two shortcuts differ
		// only by that modifier.
		return KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
	}
}
