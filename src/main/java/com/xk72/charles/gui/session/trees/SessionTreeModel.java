/*
 * Tree model for the session that splits hosts into two groups. Hosts matching the location
 * patterns sit directly under the session, and all others are gathered under a synthetic
 * other-hosts node kept last at the root. When no host matches, grouping is dropped and every host
 * sits at the root. A NodeFilter can hide hosts from both groups. filteredHosts and otherHosts
 * track the classification, so that inserts and removals can switch between the grouped and
 * ungrouped layouts.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.session.LocationPatternListener;
import com.xk72.charles.gui.session.LocationPatternManager;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;
import com.xk72.charles.model.Session;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings({"unchecked"})
class SessionTreeModel extends AbstractSessionTreeModel implements LocationPatternListener {

  private final LocationPatternManager filter;

  // pseudo-node grouping the hosts that don't match the location patterns
  final ModelNode otherHostsNode;

  // filtered and other hosts kept outside of nodeChildren, to be kept up-to-date
  private NodeFilter nodeFilter;
  // Current classification of the visible hosts, rebuilt when patterns or the filter change and
  // updated on each insert or remove.
  private final List<ModelNode> otherHosts = new ArrayList<ModelNode>();
  private final List<ModelNode> filteredHosts = new ArrayList<ModelNode>();

  private List<ModelNode> otherHostsChildren = new ArrayList<ModelNode>();

  private List<ModelNode> rootChildren = new PathOrganisingList() {
    @Override
    public int insertPoint(ModelNode node) {
      // Keeps the group node last: with [a, b, other], a new host goes to index 2, just before it.
      int size = size();
      if (size > 0 && get(size - 1) == otherHostsNode)
        return size - 1;
      else
        return size;
    }
  };

  public SessionTreeModel(LocationPatternManager filter, Session session) {
    super(session);
    this.filter = filter;
    this.filter.addListener(this);
    otherHostsNode = new OtherHostsNode(session, otherHosts);
    // nodeFilter is still null here, so every host is classified; each session child is cast to
    // Host.
    for (ModelNode child : session.getChildren()) {
      if (nodeFilter != null && !nodeFilter.accept(child))
        continue;
      else if (filter.matchesHost((Host)child))
        filteredHosts.add(child);
      else
        otherHosts.add(child);
    }
    if (filteredHosts.isEmpty())
      rootChildren.addAll(otherHosts);
    else {
      rootChildren.addAll(filteredHosts);
      otherHostsChildren.addAll(otherHosts);
      if (!otherHosts.isEmpty())
        rootChildren.add(otherHostsNode);
    }
  }

  @Override
  public List<ModelNode> getChildList(ModelNode node, boolean recreate) {
    // The root and group lists are returned directly, ignoring recreate, because they are never
    // stored in nodeChildren.
    if (node == session)
      return rootChildren;
    else if (node == otherHostsNode)
      return otherHostsChildren;
    else
      return super.getChildList(node, recreate);
  }

  @Override
  protected void putChildList(ModelNode node, List<ModelNode> childList) {
    if (node == session)
      rootChildren = childList;
    else if (node == otherHostsNode)
      otherHostsChildren = childList;
    else
      super.putChildList(node, childList);
  }

  @Override
  protected List<ModelNode> createChildList(ModelNode node) {
    // The root's default list starts as a copy of the current root children and keeps the same
    // group-last insert rule.
    if (node == session)
      return new PathOrganisingList(rootChildren) {
        @Override
        public int insertPoint(ModelNode node) {
          int size = size();
          if (size > 0 && get(size - 1) == otherHostsNode)
            return size - 1;
          else
            return size;
        }
      };
    else if (node == otherHostsNode)
      return new ArrayList<ModelNode>(otherHostsChildren);
    else
      return super.createChildList(node);
  }


  public void setFilter(NodeFilter filter) {
    nodeFilter = filter;
    locationPatternsChanged();
  }


  // ================================ LocationPatternListener =============================

  @Override
  public void locationPatternsChanged() {
    filteredHosts.clear();
    otherHosts.clear();
    for (ModelNode child : session.getChildren()) {
      if (nodeFilter != null && !nodeFilter.accept(child))
        continue;
      else if (filter.matchesHost((Host)child))
        filteredHosts.add(child);
      else
        otherHosts.add(child);
    }
    List<ModelNode> modelRootChildren = getChildList(session, false);
    List<ModelNode> otherHostsChildren = getChildList(otherHostsNode, false);
    // With no matches, the root shows the non-matching hosts directly and the group node is
    // removed.
    if (filteredHosts.isEmpty()) {
      syncChildren(session, modelRootChildren, otherHosts);
      removeChildFrom(session, modelRootChildren, otherHostsNode);
      otherHostsChildren.clear();
    } else {
      // Syncing the root to only the matching hosts also removes the group node and any host that
      // no longer matches.
      syncChildren(session, modelRootChildren, filteredHosts);
      for (ModelNode child : filteredHosts)
        if (addChildTo(session, modelRootChildren, child))
          removeChildFrom(otherHostsNode, otherHostsChildren, child);
      // The group node is added back after the matches so it lands last; its list is then synced
      // to the non-matching hosts.
      if (!otherHosts.isEmpty()) {
        addChildTo(session, modelRootChildren, otherHostsNode);
        syncChildren(otherHostsNode, otherHostsChildren, otherHosts);
      } else {
        removeChildFrom(session, modelRootChildren, otherHostsNode);
        otherHostsChildren.clear();
      }
    }
  }

  // Brings raw in line with visible, sending an event per child: first it removes entries not in
  // visible, then it adds missing ones. For raw [a, b, c] and visible [c, d], a and b are removed,
  // c stays and d is added.
  private void syncChildren(ModelNode node, List<ModelNode> raw, List<ModelNode> visible) {
    int size = raw.size();
    for (int i = 0; i < size; i++) {
      ModelNode child = raw.get(i);
      if (!visible.contains(child)) {
        removeChildAt(node, raw, child, false, i--); // step back so the following child isn't skipped
        size--;
      }
    }
    for (ModelNode child : visible)
      addChildTo(node, raw, child);
  }

  // Used when the first matching host arrives. Every host shown at the root moves under the group
  // node, which becomes the root's only child if it holds any. The whole tree is then rebuilt,
  // because no per-node events are sent.
  private void groupHosts() {
    List<ModelNode> modelRootChildren = getChildList(session, false);
    List<ModelNode> otherHostsChildren = getChildList(otherHostsNode, false);
    otherHostsChildren.addAll(modelRootChildren);
    modelRootChildren.clear();
    if (!otherHostsChildren.isEmpty())
      modelRootChildren.add(otherHostsNode);
    fireStructureChanged(session);
  }

  // The reverse of groupHosts, used when the last matching host goes: the group's hosts move back
  // to the root.
  private void ungroupHosts() {
    List<ModelNode> modelRootChildren = getChildList(session, false);
    List<ModelNode> otherHostsChildren = getChildList(otherHostsNode, false);
    modelRootChildren.remove(otherHostsNode);
    modelRootChildren.addAll(otherHostsChildren);
    otherHostsChildren.clear();
    fireStructureChanged(session);
  }

  @Override
  public void sortChildren(ModelNode node, Comparator<ModelNode> comparator) {
    // Sorting the root also sorts the group node, so the hosts under it follow the same order.
    if (node == session)
      super.sortChildren(otherHostsNode, comparator);
    super.sortChildren(node, comparator);
  }

  @Override
  protected SessionNodeComparator createComparator(Comparator<ModelNode> comparator) {
    // Passes the group node as the comparator's root node, so it always sorts last.
    return new SessionNodeComparator(otherHostsNode, comparator);
  }

  @Override
  public void insertChild(ModelNode node, ModelNode child) {
    if (child instanceof Host) {
      if (nodeFilter == null || nodeFilter.accept(child)) {
        if (filter.matchesHost((Host)child)) {
          // For the first match, the existing hosts move under the group node first, so the new
          // host joins the root beside it.
          if (filteredHosts.isEmpty())
            groupHosts();
          filteredHosts.add(child);
          super.insertChild(node, child);
        } else {
          // The first non-matching host that arrives while matches exist needs the group node in
          // place before it can go under it.
          if (otherHosts.isEmpty() && !filteredHosts.isEmpty())
            super.insertChild(session, otherHostsNode);
          otherHosts.add(child);
          if (filteredHosts.isEmpty())
            super.insertChild(node, child);
          else
            super.insertChild(otherHostsNode, child);
        }
      }
    } else
      super.insertChild(node, child);
  }

  @Override
  public void removeChild(ModelNode node, ModelNode child) {
    if (child instanceof Host) {
      // Which branch runs is decided by the current patterns.
      if (filter.matchesHost((Host)child)) {
        filteredHosts.remove(child);
        super.removeChild(node, child);
        if (filteredHosts.isEmpty())
          ungroupHosts();
      } else {
        otherHosts.remove(child);
        if (filteredHosts.isEmpty())
          super.removeChild(node, child);
        else {
          super.removeChild(otherHostsNode, child);
          if (otherHosts.isEmpty())
            super.removeChild(session, otherHostsNode);
        }
      }
      if (filteredHosts.isEmpty() && otherHosts.isEmpty())
        fireStructureChanged(session);
    } else
      super.removeChild(node, child);
  }

  @Override
  protected ModelNode parentOf(ModelNode node) {
    if (node instanceof Host) {
      // Hosts hidden by the filter get no parent, so getPath is null and applyChange ignores edits
      // to them.
      if (nodeFilter != null && !nodeFilter.accept(node))
        return null;
      // Hosts in the group list report the group node as their parent, so their paths run through
      // it.
      if (getChildList(otherHostsNode, false).contains(node))
        return otherHostsNode;
    }
    return super.parentOf(node);
  }

}
