/*
 * Gives a "Show in Structure" action for one or many nodes, passing the "Structure" command to its
 * base class.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.model.ModelNode;

public class SwitchStructureNavigatorAction extends AbstractSwitchNavigatorAction {
    public static final String STRUCTURE = "Structure";

    public SwitchStructureNavigatorAction(ModelNode node, Navigator<?> navigator) {
        super("Show in Structure", node, navigator);
    }

    public SwitchStructureNavigatorAction(ModelNode nodes[], Navigator<?> navigator) {
        super("Show in Structure", nodes, navigator);
    }

    @Override
    protected String actionCommand() {
        // Same text as STRUCTURE, so callers comparing against the constant match this command.
        return "Structure";
    }
}
