package com.xk72.charles.tools.gui;

import com.xk72.charles.tools.lib.CharlesTool;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * A tool that offers an action, and optionally an accelerator, to the window's menus.
 */
public interface CharlesGUITool extends CharlesTool {

    Action getAction();

    KeyStroke getAccelerator();
}
