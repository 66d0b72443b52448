/*
 * Copies tool activation events onto the menu item's check mark, ignoring which tool fired.
 * Changing the mark fires the item's own ItemListener, which finds it matching the tool and leaves
 * it.
 */
package com.xk72.charles.tools.gui;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

/**
 * A ToolListener that syncs a ToolCheckBoxMenuItem's state with a Tool.
 */
class ToolCheckBoxMenuItemListener implements ToolListener {

    final ToolCheckBoxMenuItem menuItem;

    ToolCheckBoxMenuItemListener(ToolCheckBoxMenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public void toolActivated(CharlesTool tool) {
        menuItem.setSelected(true);
    }

    public void toolDeactivated(CharlesTool tool) {
        menuItem.setSelected(false);
    }

}
