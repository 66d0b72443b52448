package com.xk72.charles.model;

/**
 * Selects model nodes.
 */
public interface NodeFilter {
    /**
     * True selects the node; false leaves it out.
     */
    boolean accept(ModelNode node);
}
