/*
 * Keeps pending breakpoint hits as a flat list of child nodes under one root of a Swing tree
 * model, and maps each hit to its node so callers can find or remove it. Adding reloads the whole
 * model, while removing uses removeNodeFromParent for a targeted removal event. Both report the
 * change through the inherited notifyAdded and notifyRemoved.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.navigator.NavigatorTreeModelBase;
import com.xk72.charles.gui.navigator.NavigatorTreeSource;

import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class BreakpointsTreeBuilder extends NavigatorTreeModelBase<BreakpointHit> implements NavigatorTreeSource<BreakpointHit> {

    private DefaultTreeModel model;
    private DefaultMutableTreeNode rootNode;
    /**
     * Lookups use the hit's equals and hashCode; adding a hit equal to one already present
     * replaces the mapping, leaving the earlier node in the tree with no entry.
     */
    private final Map<BreakpointHit, DefaultMutableTreeNode> nodesByBreakpoint = new WeakHashMap<BreakpointHit, DefaultMutableTreeNode>();

    public BreakpointsTreeBuilder() {
        rootNode = new BreakpointsTreeNode(this, this);
        rootNode.setAllowsChildren(true);
        model = new DefaultTreeModel(rootNode);
    }

    @Override
    public TreeModel getTreeModel() {
        return model;
    }

    @Override
    public TreePath getPath(BreakpointHit object) {
        // Returns null for a hit that was never added or has already been removed.
        final DefaultMutableTreeNode node = nodesByBreakpoint.get(object);
        if (node != null) {
            return new TreePath(node.getPath());
        }
        return null;
    }

    public void addBreakpoint(BreakpointHit hit) {
        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(hit);
        rootNode.add(newNode);

        nodesByBreakpoint.put(hit, newNode);

        // reload() signals a structure change from the root, so views rebuild the whole tree
        // rather than inserting one row.
        model.reload();
        notifyAdded(hit);
    }

    public void removeBreakpoint(BreakpointHit hit) {
        // An unknown or already removed hit changes nothing and sends no notification.
        final DefaultMutableTreeNode node = nodesByBreakpoint.remove(hit);
        if (node != null) {
            model.removeNodeFromParent(node);
            notifyRemoved(hit);
        }
    }

    public boolean isEmpty() {
        // Counts mapped hits, not tree children.
        return nodesByBreakpoint.isEmpty();
    }

    public int size() {
        return nodesByBreakpoint.size();
    }

    public BreakpointHit getFirstBreakpoint() {
        // The first child is the oldest hit still in the tree, since nodes are only ever appended;
        // null when none remain.
        if (rootNode.getChildCount() > 0) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) rootNode.getChildAt(0);
            return (BreakpointHit) treeNode.getUserObject();
        }
        return null;
    }

}
