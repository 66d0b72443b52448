package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ContainerNode;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.net.Location;

import java.util.List;

/**
 * The structure view's group node for the hosts outside the focus list. It is a view-only node:
 * its parent is the session, but the session does not list it as a child.
 */
public class OtherHostsNode extends ModelNode implements ContainerNode {
    private final List<ModelNode> hosts;

    public OtherHostsNode(Session session, List<ModelNode> hosts) {
        // Only the parent link is set; the session's child list is not touched.
        this.parent = session;
        this.hosts = hosts;
    }

    @Override
    public List<ModelNode> getContained() {
        // Returns the list given at construction, not a copy, so later changes to it show here.
        return hosts;
    }

    @Override
    public String toString() {
        return "Other Hosts";
    }

    @Override
    public Location toLocation() {
        // It stands for many hosts, so it has no single location.
        return null;
    }
}
