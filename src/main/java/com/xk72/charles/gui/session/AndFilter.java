/*
 * Combines two node filters so a node passes only when both accept it, asking the second only
 * after the first accepts.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;

class AndFilter implements NodeFilter {
    /**
     * Held by the filter but never read by accept.
     */
    final AbstractSessionFrame frame;
    final NodeFilter first, second;

    AndFilter(AbstractSessionFrame frame, NodeFilter first, NodeFilter second) {
        this.frame = frame;
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean accept(ModelNode mn) {
        return first.accept(mn) && second.accept(mn);
    }

}
