/*
 * Callback that SessionNodeList calls to select a node right after inserting it; it can also
 * select a find hit.
 */
package com.xk72.charles.gui.session.list;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.model.ModelNode;

public interface NodeSelector {
    public boolean select(ModelNode node);

    public void select(ModelNodeHit hit);
}
