/*
 * Action that removes each node fixed at construction from its session.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Removes the selected nodes from their session.
 */
public class ClearAction extends AbstractAction {
    private final ModelNode[] nodes;

    public ClearAction(ModelNode[] nodes) {
        super("Clear");
        this.nodes = nodes;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Nodes are removed in array order, and an empty array does nothing.
        for (ModelNode node : nodes) {
            node.remove();
        }
    }
}
