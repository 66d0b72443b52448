/*
 * Placeholder node that marks a gap in one side of a tree diff. It records its slot index among a
 * parent's children, the kind of difference it stands for, and any nested placeholder children
 * added beneath it.
 */
package com.xk72.charles.gui.transaction.diff;

import java.util.ArrayList;
import java.util.List;

public class DiffNode {

	int index;
	private int kind;
	private final List<DiffNode> children = new ArrayList<DiffNode>();

	public DiffNode(int index, int kind) {
		this.index = index;
		this.kind = kind;
	}

	public DiffNode() {
	}

	public void addChild(DiffNode node) {
		children.add(node);
	}

	public List<DiffNode> getChildren() {
		return children;
	}

	public int getKind() {
		return kind;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String toString() {
		// holes have no label
		return null;
	}
}
