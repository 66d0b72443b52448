package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.tools.gui.CharlesGUITool;

/**
 * The breakpoints tool, as found by the window's toolbar, menu and tray.
 */
public interface IBreakpointsTool extends CharlesGUITool {
}
