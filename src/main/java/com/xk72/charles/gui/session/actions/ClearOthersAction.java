/*
 * Action for the structure view that removes every sibling of the selected nodes while keeping the
 * selected nodes themselves. Selected nodes without a parent add nothing to remove.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;

/**
 * Structure view: removes the siblings of the selected nodes, keeping the selected nodes.
 */
public class ClearOthersAction extends AbstractAction {
    private final ModelNode[] nodes;

    public ClearOthersAction(ModelNode[] nodes) {
        super("Clear Others");
        this.nodes = nodes;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Nodes are kept by list membership, which uses equals. For example, a parent with
        // children a, b and c and only b selected loses a and c.
        List<ModelNode> keep = Arrays.asList(nodes);
        // A linked set visits each shared parent once, in the order first seen.
        Set<ModelNode> parents = new LinkedHashSet<ModelNode>();
        for (ModelNode node : nodes) {
            if (node.getParent() != null) {
                parents.add(node.getParent());
            }
        }
        for (ModelNode parent : parents) {
            // The copy lets children be removed without changing the list being iterated.
            for (ModelNode child : new ArrayList<ModelNode>(parent.getChildren())) {
                if (!keep.contains(child)) {
                    child.remove();
                }
            }
        }
    }
}
