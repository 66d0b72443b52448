package com.xk72.charles.gui.session;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;

/**
 * A simple filter that matches if the computed string value of the node contains
 * the filter text, ignoring case.
 */
class SubstringFilter implements NodeFilter {
    final String text;
    final AbstractSessionFrame frame;
    private final String lowerText;

    SubstringFilter(AbstractSessionFrame frame, String text) {
        this.frame = frame;
        this.text = text;
        // Lower-cased once so each accepts call only lower-cases the node text.
        lowerText = this.text.toLowerCase();
    }

    @Override
    public boolean accept(ModelNode mn) {
        // An empty filter text matches every node.
        return mn.toString().toLowerCase().indexOf(lowerText) >= 0;
    }

}
