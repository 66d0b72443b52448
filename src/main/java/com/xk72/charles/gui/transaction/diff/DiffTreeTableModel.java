/*
 * Wraps a tree table model and splices placeholder DiffNode holes into its child lists so two
 * trees can be shown row-aligned. diff flattens both trees, runs a sequence diff over the
 * flattened lists, and builds one wrapper per side from the same change list; the left flag swaps
 * which ranges count as this side's. Each change either marks this side's nodes as added or moved,
 * or inserts holes where the other side has nodes this side lacks. Ancestors of changed nodes are
 * marked visited. The child-navigation methods shift delegate indices around each parent's holes,
 * and everything else passes straight to the delegate.
 */
package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * A TreeTableModel that shows a diff of one model against another.
 * Holes (DiffNode instances) appear in the tree wherever differences occur; each hole
 * carries the kind of difference it stands for.
 */
public class DiffTreeTableModel implements TreeTableModel {

	private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.diff.DiffTreeTableModel");

	/**
	 * Kinds returned by kindOf; KIND_VISITED marks an ancestor of a changed node.
	 */
	public static final int KIND_UNCHANGED = 0;
	public static final int KIND_ADDED = 1;
	public static final int KIND_REMOVED = 2;
	public static final int KIND_MOVED = 3;
	public static final int KIND_VISITED = 99;

	public static DiffTreeTableModel[] diff(TreeTableModel lhs, TreeTableModel rhs) {
		return diff(lhs, rhs, null);
	}

	/**
	 * The comparator decides when a left node and a right node count as equal; null falls back to
	 * NodeComparator.
	 */
	public static DiffTreeTableModel[] diff(TreeTableModel lhs, TreeTableModel rhs, Comparator<DiffTreeNode> comparator) {
		List lhsFlattened = DiffTreeNode.flatten(lhs);
		List rhsFlattened = DiffTreeNode.flatten(rhs);

		if (comparator == null)
			comparator = new NodeComparator();

		// Both models share this one change list. Judging by how the constructor reads it with
		// left set, delete ranges index the left flattened list and add ranges index the right
		// one.
		List changes = new org.galrovia.SequenceDiff<>(lhsFlattened, rhsFlattened, comparator).getChanges();

		DiffTreeTableModel lhsModel = new DiffTreeTableModel(lhs, rhs, changes, lhsFlattened, rhsFlattened, true);
		// The right model swaps the model and node lists and passes left false, so the same
		// changes are read from the other side.
		DiffTreeTableModel rhsModel = new DiffTreeTableModel(rhs, lhs, changes, rhsFlattened, lhsFlattened, false);
		return new DiffTreeTableModel[] { lhsModel, rhsModel };
	}

	private final TreeTableModel delegate;

	/**
	 * Holes keyed by the delegate node they sit under; each hole's index is its position in the
	 * merged child list.
	 */
	private final Map<Object, List<DiffNode>> holesByParent = new HashMap<Object, List<DiffNode>>();
	/**
	 * These three sets hold delegate values that kindOf reports as moved, added, or visited
	 * ancestors.
	 */
	private final Set<Object> movedNodes = new HashSet<Object>();
	private final Set<Object> addedNodes = new HashSet<Object>();
	private final Set<Object> visitedNodes = new HashSet<Object>();

	public DiffTreeTableModel(TreeTableModel model, TreeTableModel otherModel, List<org.galrovia.Change> changes, List<DiffTreeNode> modelNodes, List<DiffTreeNode> otherNodes, boolean left) {
		this.delegate = model;

		for (org.galrovia.Change change : changes) {
			int delStart = change.getDelStart();
			int delEnd = change.getDelEnd();
			int addStart = change.getAddStart();
			int addEnd = change.getAddEnd();

			// An end of -1 means that side's range is empty. For example, delEnd -1 with addStart
			// 3 and addEnd 5 is a pure addition of right nodes 3 to 5.
			boolean purelyAdded = delEnd == -1 && addEnd != -1;
			boolean purelyRemoved = addEnd == -1 && delEnd != -1;
			boolean moved = addEnd != -1 && delEnd != -1;

			// When this side lacks the other side's nodes (the left side for pure additions, the
			// right side for pure removals), holes stand in for them.
			if (purelyRemoved && !left || purelyAdded && left) {
				// holes!
				insertRun(left ? delStart : addStart, left ? addStart : delStart, left ? addEnd : delEnd, KIND_REMOVED, modelNodes, otherNodes);

			} else if (purelyAdded && !left || purelyRemoved && left) {
				// new content
				int ms = left ? delStart : addStart;
				int me = left ? delEnd : addEnd;
				// Ranges are inclusive, so start 2 and end 4 cover three nodes.
				for (int i = ms; i <= me; i++) {
					DiffTreeNode node = modelNodes.get(i);
					addedNodes.add(node.getValue());
					// Marking the parent chain makes ancestors of new nodes report KIND_VISITED.
					markVisited(node.getParent());
				}

			} else if (moved) {
				// moved
				int ms = left ? delStart : addStart;
				int me = left ? delEnd : addEnd;
				for (int i = ms; i <= me; i++) {
					DiffTreeNode node = modelNodes.get(i);
					movedNodes.add(node.getValue());
					markVisited(node.getParent());
				}

				int os = left ? addStart : delStart;
				int oe = left ? addEnd : delEnd;
				// oee is where the other side's run would end if it were as long as this side's.
				// With ms 4, me 6 and os 10 it is 12, so an oe of 14 leaves other-side nodes 13
				// and 14 needing holes.
				int oee = os + me - ms;
				if (oe > oee) {
					// the other side's run is longer: add holes for the extra nodes
					insertRun(me + 1, oee + 1, oe, KIND_MOVED, modelNodes, otherNodes);
				}
			}
		}
	}

	/**
	 * Walks up the parent chain. It stops at the root, or at the first ancestor already marked,
	 * because that ancestor's own ancestors were marked along with it.
	 */
	private void markVisited(DiffTreeNode node) {
		if (node == null)
			return;
		if (visitedNodes.contains(node.getValue()))
			return;
		visitedNodes.add(node.getValue());
		markVisited(node.getParent());
	}

	/**
	 * Starts a hole run for other-side nodes xos through oe, placed after this side's node os-1.
	 */
	private void insertRun(int os, int xos, int oe, int kind, List<DiffTreeNode> modelNodes, List<DiffTreeNode> otherNodes) {
		insertRunAt(os, xos, xos, oe, kind, modelNodes, otherNodes);
	}

	private void insertRunAt(int os, int sofar, int xos, int oe, int kind, List<DiffTreeNode> modelNodes, List<DiffTreeNode> otherNodes) {
		// Run nodes sharing this first node's parent become holes in one target parent; deeper run
		// nodes become children of those holes.
		DiffTreeNode firstRemoved = otherNodes.get(xos);
		DiffTreeNode firstRemovedParent = firstRemoved.getParent();

		int depthDiff = 0;
		// depthDiff compares the run's first node with the other-side node just before sofar. It
		// places the holes one level deeper than, level with, or shallower than this side's last
		// matching node, and stays 0 when xos is 0.
		if (xos > 0) {
			DiffTreeNode lastAddedToModel = otherNodes.get(sofar - 1);
			depthDiff = firstRemoved.getDepth() - lastAddedToModel.getDepth();
		}

		// Needs os of at least 1, since this side's node os-1 is read as the last match before the
		// run.
		DiffTreeNode lastMatch = modelNodes.get(os - 1);
		DiffTreeNode targetParent;
		int index;
		// Example: a previous other-side node at depth 2 and a run start at depth 3 give depthDiff
		// 1, so the holes become the first children of lastMatch.
		if (depthDiff > 0) {
			// descend
			targetParent = lastMatch;
			index = 0;

		} else if (depthDiff == 0) {
			// same level
			targetParent = lastMatch.getParent();
			// Holes start just after lastMatch among its siblings. getIndexOfChild here is this
			// model's own, so holes already added are counted.
			index = getIndexOfChild(targetParent.getValue(), lastMatch.getValue()) + 1;

		} else {
			// ascend
			DiffTreeNode targetNode = lastMatch;
			// Climbs one parent per level of depthDiff; with depthDiff -2 it goes up two levels
			// and then inserts after that ancestor.
			for (int i = 0; i < -depthDiff; i++) {
				targetNode = targetNode.getParent();
			}
			targetParent = targetNode.getParent();
			if (targetParent != null) {
				index = getIndexOfChild(targetParent.getValue(), targetNode.getValue()) + 1;

			} else {
				// no parent, just append to root
				targetParent = targetNode;
				// At the root, holes are appended after all current children, including holes
				// already there.
				index = getChildCount(targetParent.getValue());
			}

		}

		// make sure we're visible
		markVisited(targetParent);

		// Maps each other-side run node to its hole, so deeper nodes can find their parent's hole.
		Map<DiffTreeNode, DiffNode> nodeMap = new HashMap<DiffTreeNode, DiffNode>();

		int holey = xos;
		for (int mem = holey; mem <= oe; mem++) {
			DiffTreeNode dtn = otherNodes.get(mem);
			// Siblings of the run's first node get top-level holes at consecutive indices.
			if (dtn.getParent() == firstRemovedParent) {
				DiffNode hole = addHole(targetParent.getValue(), index++, kind);
				nodeMap.put(dtn, hole);

			} else {
				// descend
				if (!nodeMap.containsKey(dtn.getParent())) {
					// parent is not part of this run: start a new run here
					insertRunAt(os, xos, mem, oe, kind, modelNodes, otherNodes);
					// The restart passes the old run start as sofar, so depth is measured from the
					// other-side node before that start; the return ends this pass.
					return;
				}

				DiffNode parentHole = nodeMap.get(dtn.getParent());

				// copy
				DiffNode hole = new DiffNode(parentHole.getChildren().size(), kind);
				nodeMap.put(dtn, hole);
				parentHole.addChild(hole);
			}
		}
	}

	/**
	 * Linear search by index; returns null when no hole has that index.
	 */
	private DiffNode findHole(List<DiffNode> holes, int index) {
		for (DiffNode hole : holes) {
			if (hole.index == index)
				return hole;
		}
		return null;
	}

	/**
	 * A taken index moves up one at a time until it is free, logging each clash. With holes at 3
	 * and 4, a request for 3 ends at 5.
	 */
	private DiffNode addHole(Object parent, int index, int kind) {
		List<DiffNode> holes = holesByParent.get(parent);
		if (holes == null) {
			holes = new ArrayList<DiffNode>();
			holesByParent.put(parent, holes);
		}
		DiffNode hole = findHole(holes, index);
		while (hole != null) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Conflict with existing hole at " + index + " in " + parent);
			}
			index++;
			hole = findHole(holes, index);
		}
		hole = new DiffNode(index, kind);
		holes.add(hole);
		return hole;
	}

	/**
	 * Checks run in this order: a DiffNode's own kind wins, then moved before added before
	 * visited; anything else is unchanged.
	 */
	public int kindOf(Object or) {
		if (or instanceof DiffNode)
			return ((DiffNode) or).getKind();
		if (movedNodes.contains(or))
			return KIND_MOVED;
		if (addedNodes.contains(or))
			return KIND_ADDED;
		if (visitedNodes.contains(or)) {
			return KIND_VISITED;
		}
		return KIND_UNCHANGED;
	}

	// ===========================================================
	// Delegated
	// ===========================================================
	@Override
	public Object getChild(Object parent, int index) {
		if (parent instanceof DiffNode)
			return ((DiffNode) parent).getChildren().get(index);

		List<DiffNode> holes = holesByParent.get(parent);
		if (holes == null || holes.isEmpty()) {
			// safe
			return delegate.getChild(parent, index);
		}

		// Walks the holes in list order, counting those before index, and relies on each list
		// holding holes in ascending index order. With one hole at 1, index 0 is delegate child 0,
		// index 1 is the hole, and index 2 is delegate child 1.
		int extra = 0;
		for (DiffNode hole : holes) {
			if (index < hole.index) {
				return delegate.getChild(parent, index - extra);

			} else if (index == hole.index) {
				return hole;

			} else {
				extra++;
			}
		}
		return delegate.getChild(parent, index - extra);
	}

	@Override
	public int getChildCount(Object parent) {
		if (parent instanceof DiffNode)
			return ((DiffNode) parent).getChildren().size();

		List<DiffNode> holes = holesByParent.get(parent);
		if (holes == null || holes.isEmpty()) {
			// safe
			return delegate.getChildCount(parent);
		}
		// Each hole adds one slot to the delegate's count.
		return delegate.getChildCount(parent) + holes.size();
	}

	@Override
	public boolean isLeaf(Object node) {
		if (node instanceof DiffNode)
			return ((DiffNode) node).getChildren().isEmpty();

		List<DiffNode> holes = holesByParent.get(node);
		if (holes == null || holes.isEmpty()) {
			// safe
			return delegate.isLeaf(node);
		}
		// A delegate node with holes always has children, even if the delegate calls it a leaf.
		return false;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent instanceof DiffNode)
			return ((DiffNode) parent).getChildren().indexOf(child);

		List<DiffNode> holes = holesByParent.get(parent);
		if (holes == null || holes.isEmpty()) {
			// safe
			return delegate.getIndexOfChild(parent, child);

		} else if (child instanceof DiffNode) {
			for (DiffNode hole : holes) {
				if (hole == child)
					return hole.getIndex();
			}
			return -1;

		} else {
			int index = delegate.getIndexOfChild(parent, child);
			if (index == -1)
				return -1;
			// Moves the delegate index past each hole at or before it. With holes at 0 and 2,
			// delegate index 1 becomes 2, meets the hole at 2, and ends as 3.
			int adjust = 0;
			for (DiffNode hole : holes) {
				if (index + adjust < hole.index) {
					return index + adjust;
				} else {
					adjust++;
				}
			}
			return index + adjust;
		}
	}

	@Override
	public Object getValueAt(Object node, int column) {
		// Holes show blank cells in every column.
		if (node instanceof DiffNode)
			return null;
		return delegate.getValueAt(node, column);
	}

	@Override
	public void setValueAt(Object value, Object node, int column) {
		// Edits aimed at holes are dropped.
		if (node instanceof DiffNode)
			return;
		delegate.setValueAt(value, node, column);
	}

	@Override
	public boolean isCellEditable(Object node, int column) {
		if (node instanceof DiffNode)
			return false;
		return delegate.isCellEditable(node, column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return delegate.getColumnClass(column);
	}

	@Override
	public int getColumnCount() {
		return delegate.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return delegate.getColumnName(column);
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		delegate.addTreeModelListener(l);
	}

	@Override
	public Object getRoot() {
		return delegate.getRoot();
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		delegate.removeTreeModelListener(l);
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		delegate.valueForPathChanged(path, newValue);
	}
}
