/*
 * Tree nodes for the protobuf viewers, each holding a label, a parent link and a child array built
 * lazily. Subclasses supply createChildren, which runs on the first getChildren or getChild call.
 * A label change is reported through the owning ProtobufTreeModel together with the node's
 * root-first path.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractProtobufNode implements TreeNode {
	final ProtobufTreeModel owner;
	private String label;
	private final AbstractProtobufNode parent;
	private volatile TreeNode[] children;

	protected abstract TreeNode[] createChildren();

	public AbstractProtobufNode(ProtobufTreeModel model, TreeNode parent, String label) {
		owner = model;
		children = null;
		// The parent must be null or an AbstractProtobufNode; any other TreeNode makes this cast
		// throw ClassCastException.
		this.parent = (AbstractProtobufNode) parent;
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public void setLabel(String label) {
		if (!ObjectUtils.equalsNullSafe(this.label, label)) {
			this.label = label;
			owner.fireNodesChanged(this, getPath(), null, null);
		}
	}

	public TreeNode getParent() {
		return parent;
	}

	protected TreeNode[] getChildren() {
		if (children == null)
			children = createChildren();
		return children;
	}

	protected void setChildren(TreeNode[] children) {
		this.children = children;
	}

	@Override
	public TreeNode getChild(int n) {
		TreeNode[] nodes = getChildren();
		// Any out-of-range index, including a negative one, gives null instead of an exception.
		if (n >= 0 && n < nodes.length)
			return nodes[n];
		else
			return null;
	}

	public Object[] getPath() {
		List<Object> result = new ArrayList<>();
		collectPath(result);
		return result.toArray();
	}

	/**
	 * This node is added only after the parent's recursion returns. For root R, child C and
	 * grandchild G, G.getPath() therefore yields [R, C, G].
	 */
	private void collectPath(List<Object> results) {
		if (parent != null)
			parent.collectPath(results);
		results.add(this);
	}
}
