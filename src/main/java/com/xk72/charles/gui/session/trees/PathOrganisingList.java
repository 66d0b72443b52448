package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A child list that chooses where each added node goes; insertPoint gives the index.
 */
public abstract class PathOrganisingList extends ArrayList<ModelNode> {

    public PathOrganisingList() {
        super();
    }

    public PathOrganisingList(Collection<ModelNode> nodes) {
        super(nodes);
    }

    public abstract int insertPoint(ModelNode node);

    @Override
    public boolean add(ModelNode node) {
        super.add(insertPoint(node), node);
        return true;
    }
}
