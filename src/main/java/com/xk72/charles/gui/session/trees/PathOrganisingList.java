package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A child list that keeps Path nodes where insertPoint says and adds other nodes at the end, in
 * the order they come.
 */
public abstract class PathOrganisingList extends ArrayList<ModelNode> {

    public PathOrganisingList() {
        super();
    }

    /**
     * Goes through add for each node, so Path nodes are placed by insertPoint rather than kept in
     * the given order.
     */
    public PathOrganisingList(Collection<ModelNode> nodes) {
        super(nodes.size());
        for (ModelNode node : nodes)
            add(node);
    }

    public abstract int insertPoint(ModelNode node);

    @Override
    public boolean add(ModelNode node) {
        // insertPoint must return a value from 0 to size(), or ArrayList.add throws
        // IndexOutOfBoundsException.
        super.add(node instanceof Path ? insertPoint(node) : size(), node);
        return true;
    }
}
