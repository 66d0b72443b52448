package com.xk72.charles.model;

import java.util.List;

/**
 * A node that stands for a group of other nodes, such as a folder of hosts in a view.
 */
public interface ContainerNode {
    /**
     * The nodes this one groups together.
     */
    List<ModelNode> getContained();
}
