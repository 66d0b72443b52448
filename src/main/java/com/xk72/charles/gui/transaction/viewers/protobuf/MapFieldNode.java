package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DynamicMessage;
import com.xk72.protobuf.MessageType;

import java.util.List;

/**
 * A map field, with one child per entry: the entry's value, labelled with its key.
 */
public class MapFieldNode extends RepeatedValueNode {
	private final FieldDescriptor keyField;
	private final FieldDescriptor valueField;

	public MapFieldNode(ProtobufTreeModel owner, MessageType schema, ProtocolMessageNode parent, FieldDescriptor field, FieldDescriptor keyField, FieldDescriptor valueField, String label, List<MapEntryPair<?, ?>> entries) {
		super(owner, schema, parent, field, label);
		this.keyField = keyField;
		this.valueField = valueField;
		for (MapEntryPair<?, ?> entry : entries) {
			// Each entry becomes a value node labelled with the key's text; the key is parsed back
			// from that label when the entry is rebuilt.
			appendChild(owner.createFieldNode(schema, this, valueField, FieldValues.toText(entry.getKey()), true, entry.getValue()));
		}
	}

	public FieldDescriptor getKeyField() {
		return keyField;
	}

	@Override
	public String getName() {
		return "map<" + ProtobufTreeModel.describeType(keyField) + ", " + ProtobufTreeModel.describeType(valueField) + ">";
	}

	@Override
	public String getSummary() {
		return getChildCount() + " entries";
	}

	/**
	 * Entries are labelled with their keys, which do not change when entries move.
	 */
	@Override
	protected String getChildName(int index) {
		return getChild(index).getLabel();
	}

	@Override
	protected Object getChildValue(TreeNode node) {
		// A label that no longer parses as the key type throws IllegalArgumentException here.
		return DynamicMessage.newBuilder(getFieldDescriptor().getMessageType())
				.setField(keyField, FieldValues.parse(keyField, node.getLabel()))
				.setField(valueField, ((FieldNode) node).getValue())
				.build();
	}

	/**
	 * Adds an entry with the default key and value.
	 */
	public void addEntry() {
		// Every added entry gets the same default key text, so two adds give two entries with
		// equal keys.
		addChild(owner.createFieldNode(getSchema(), this, valueField, FieldValues.toText(keyField.getDefaultValue()), true, FieldValues.defaultValue(valueField)));
	}

	public void removeEntry(TreeNode node) {
		removeChild(node);
	}

	/**
	 * Records that an entry's key changed.
	 */
	public void refresh() {
		// The change goes to the tree before this field is reported as changed.
		notifyChanged();
		onFieldChanged(getFieldDescriptor());
	}

	/**
	 * Shows the changed entry at the given path again.
	 */
	public void update(Object[] path) {
		owner.update(path);
	}
}
