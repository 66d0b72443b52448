/*
 * Gives a "Show in Sequence" action for one or many nodes, passing the "Sequence" command to its
 * base class.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.model.ModelNode;

public class SwitchSequenceNavigatorAction extends AbstractSwitchNavigatorAction {
    public static final String SEQUENCE = "Sequence";

    public SwitchSequenceNavigatorAction(ModelNode node, Navigator<?> navigator) {
        super("Show in Sequence", node, navigator);
    }

    public SwitchSequenceNavigatorAction(ModelNode nodes[], Navigator<?> navigator) {
        super("Show in Sequence", nodes, navigator);
    }

    @Override
    protected String actionCommand() {
        // Same text as SEQUENCE, so callers comparing against the constant match this command.
        return "Sequence";
    }
}
