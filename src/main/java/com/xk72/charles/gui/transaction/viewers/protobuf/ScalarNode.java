package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.OneofDescriptor;

/**
 * An editable leaf holding one scalar value: a singular field, an element of a repeated field or
 * the value of a map entry, whose label is then the entry's key.
 */
public class ScalarNode extends AbstractProtobufNode implements FieldNode {
	private final ParentNode parentNode;
	private final FieldDescriptor field;
	/**
	 * Presence is kept apart from value because a cleared field still holds its default.
	 */
	private boolean present;
	private Object value;

	public ScalarNode(ProtobufTreeModel model, ParentNode parent, FieldDescriptor field, String label, boolean present, Object value) {
		super(model, parent, label);
		this.parentNode = parent;
		this.field = field;
		this.present = present;
		this.value = value;
	}

	@Override
	public String getName() {
		return ProtobufTreeModel.describeType(field);
	}

	@Override
	public String getSummary() {
		return FieldValues.toText(value);
	}

	@Override
	public String getValueText() {
		return getSummary();
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public int getChildCount() {
		return 0;
	}

	@Override
	protected TreeNode[] createChildren() {
		return ProtobufTreeModel.EMPTY_NODES;
	}

	@Override
	public FieldDescriptor getFieldDescriptor() {
		return field;
	}

	@Override
	public boolean isPresent() {
		return present;
	}

	public boolean hasValue() {
		return present;
	}

	@Override
	public Object getValue() {
		return value;
	}

	public boolean isMapEntry() {
		return parentNode instanceof MapFieldNode;
	}

	public boolean isRepeatedElement() {
		return parentNode instanceof RepeatedFieldNode;
	}

	/**
	 * Parses the text as a value of the field and sets the field present.
	 */
	public void setValue(String text) {
		// Parsing comes first, so bad text throws before the value, the presence or any listener
		// changes.
		value = FieldValues.parse(field, text);
		present = true;
		// Listeners are told in order: this node, then the parent, then the changed field.
		owner.fireNodesChanged(this, getPath(), null, null);
		parentNode.notifyChanged();
		parentNode.onFieldChanged(field);
		// Setting a member of a oneof is also reported to the parent together with its oneof.
		OneofDescriptor oneof = field.getContainingOneof();
		if (oneof != null) {
			parentNode.onOneofChanged(oneof, field);
		}
	}

	/**
	 * Clears the value: back to the default, with the field absent.
	 */
	@Override
	public void expand() {
		// The parent is told through onFieldRemoved, not onFieldChanged.
		value = FieldValues.defaultValue(field);
		present = false;
		owner.fireNodesChanged(this, getPath(), null, null);
		parentNode.notifyChanged();
		parentNode.onFieldRemoved(field);
	}

	/**
	 * Only for elements of a repeated field; under any other parent the cast throws
	 * ClassCastException.
	 */
	public void insertBefore() {
		((RepeatedFieldNode) parentNode).expandEntry(this);
	}

	public void insertAfter() {
		((RepeatedFieldNode) parentNode).collapseEntry(this);
	}

	/**
	 * Removes the element or map entry, or clears a singular field.
	 */
	public void remove() {
		// Repeated elements and map entries leave the tree; a singular field only goes back to its
		// default.
		if (isRepeatedElement()) {
			((RepeatedFieldNode) parentNode).removeRepeat(this);
		} else if (isMapEntry()) {
			((MapFieldNode) parentNode).removeEntry(this);
		} else {
			expand();
		}
	}

	@Override
	public void activate() {
		// Activating a node removes it under the same rules as remove.
		remove();
	}
}
