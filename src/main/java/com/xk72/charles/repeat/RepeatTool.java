/*
 * Registers the Repeat tool, backed by the main frame's shared repeat action, with a Shift+R
 * shortcut on the platform's menu modifier key.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class RepeatTool extends ActionOnlyCharlesTool {
    public RepeatTool() {
        super("Repeat");
    }

    @Override
    public Action getAction() {
        return CharlesFrame.getInstance().getActionSwitchboard().repeatAction;
    }

    @Override
    public KeyStroke getAccelerator() {
        // getMenuShortcutKeyMaskEx gives Command on macOS and Control elsewhere, so the shortcut
        // follows each platform's convention.
        return KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    }
}
