package com.xk72.charles.tools.lib;

import java.util.EventListener;

/**
 * Notified when a tool is switched on or off.
 */
public interface ToolListener extends EventListener {

    void toolActivated(CharlesTool tool);

    void toolDeactivated(CharlesTool tool);
}
