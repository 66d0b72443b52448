/*
 * Exposes the main frame's composeNewAction as a tool labelled Compose New…, fetched from the
 * action switchboard on each call and bound to the platform menu key plus Shift plus M.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ComposeNewTool extends ActionOnlyCharlesTool {
	public ComposeNewTool() {
		super("Compose New…");
	}

	@Override
	public Action getAction() {
		return CharlesFrame.getInstance().getActionSwitchboard().composeNewAction;
	}

	@Override
	public KeyStroke getAccelerator() {
		return KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK);
	}
}
