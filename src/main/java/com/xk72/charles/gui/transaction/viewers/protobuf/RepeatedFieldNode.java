package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.xk72.protobuf.MessageType;

import java.util.List;

/**
 * A repeated field, with one child per element, labelled by its index.
 */
public class RepeatedFieldNode extends RepeatedValueNode {

	public RepeatedFieldNode(ProtobufTreeModel owner, MessageType schema, ProtocolMessageNode parent, FieldDescriptor field, String label, List<?> values) {
		super(owner, schema, parent, field, label);
		for (Object value : values) {
			// Labels follow the order of the values: "[0]", then "[1]", and so on.
			appendChild(owner.createFieldNode(schema, this, field, getChildName(getChildCount()), true, value));
		}
	}

	@Override
	public String getName() {
		return "repeated " + ProtobufTreeModel.describeType(getFieldDescriptor());
	}

	@Override
	public String getSummary() {
		return getChildCount() + " values";
	}

	@Override
	protected String getChildName(int index) {
		return "[" + index + "]";
	}

	@Override
	protected Object getChildValue(TreeNode node) {
		return ((FieldNode) node).getValue();
	}

	/**
	 * A new element with the default value.
	 */
	protected TreeNode createChild(String label) {
		return owner.createFieldNode(getSchema(), this, getFieldDescriptor(), label, true, FieldValues.defaultValue(getFieldDescriptor()));
	}

	public void addRepeat() {
		addChild(createChild(getChildName(getChildCount())));
	}

	public void removeRepeat(TreeNode node) {
		removeChild(node);
	}

	/**
	 * Inserts a new element before the given one.
	 */
	public void expandEntry(TreeNode node) {
		int index = indexOfChild(node);
		// The new element takes the given element's index, which puts it just before that element.
		insertChild(index, createChild(getChildName(index)));
	}

	/**
	 * Inserts a new element after the given one.
	 */
	public void collapseEntry(TreeNode node) {
		// One past the given element, so on the last element this appends.
		int index = indexOfChild(node) + 1;
		insertChild(index, createChild(getChildName(index)));
	}
}
