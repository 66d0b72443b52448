/*
 * Contract for nodes of the protobuf tree table: labels, display text, children and activation.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

public interface TreeNode
{
	String getName();

	String getSummary();

	String getValueText();

	int getChildCount();

	TreeNode getChild(int index);

	String getLabel();

	void setLabel(String label);

	boolean isLeaf();

	void activate();
}
