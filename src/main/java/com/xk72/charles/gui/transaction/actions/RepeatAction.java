/*
 * Gives a "Repeat" menu or button action that, when triggered, passes its model nodes to a new
 * RepeatRunner and runs them all.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.repeat.RepeatRunner;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RepeatAction extends AbstractAction {
    private final ModelNode[] nodes;

    public RepeatAction(ModelNode[] nodes) {
        super("Repeat");
        this.nodes = nodes;
    }

    public RepeatAction(ModelNode node) {
        this(new ModelNode[]{node});
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // A null array passed to the array constructor makes this a no-op.
        if (nodes != null)
            new RepeatRunner(nodes).runAll();
    }
}
