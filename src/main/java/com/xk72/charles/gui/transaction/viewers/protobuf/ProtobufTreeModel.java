/*
 * Tree model that presents decoded protobuf messages in a tree table. When the descriptor result
 * is complete, the root is a DelimitedMessageList over all messages; otherwise it is a single
 * field node built from the first message. createFieldNode picks the node class for each value.
 * The ValueTreeModel hooks below delegate names, summaries, leaf checks and children to the
 * TreeNode objects themselves. A ProtobufDecoder over the result's schema is kept for decode
 * calls.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Duration;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.google.protobuf.Timestamp;
import com.xk72.charles.gui.transaction.viewers.lib.ValueTreeModel;
import com.xk72.protobuf.MessageType;

public class ProtobufTreeModel extends ValueTreeModel {

	public static final TreeNode[] EMPTY_NODES = new TreeNode[0];

	private final ProtobufDecoder decoder;
	private final boolean rootVisible;

	public ProtobufTreeModel(DescriptorResult descriptorResult) {
		this(descriptorResult, true);
	}

	protected ProtobufTreeModel(DescriptorResult descriptorResult, boolean rootVisible) {
		// The superclass receives null, and root is assigned only after decoder and rootVisible
		// are set.
		super(null);
		this.decoder = new ProtobufDecoder(descriptorResult.getSchema());
		this.rootVisible = rootVisible;
		root = createRootNode(descriptorResult);
	}

	private TreeNode createRootNode(DescriptorResult descriptorResult) {
		if (descriptorResult.isComplete())
			return new DelimitedMessageList(this, descriptorResult.getMessageType(), "", descriptorResult.getDescriptor(), descriptorResult.getMessages());
		else
			return createFieldNode(descriptorResult.getMessageType(), null, null, "", true, descriptorResult.getFirstMessage());
	}

	/**
	 * Gives "Enum " plus the enum's full name for enum fields and the message's full name for
	 * message fields. Any other field gives the lower-cased type name, such as "int32".
	 */
	static String describeType(FieldDescriptor field) {
		FieldDescriptor.Type type = field.getType();
		if (type == FieldDescriptor.Type.ENUM)
			return "Enum " + field.getEnumType().getFullName();
		if (type == FieldDescriptor.Type.MESSAGE)
			return field.getMessageType().getFullName();
		return field.getType().name().toLowerCase();
	}

	protected TreeNode createFieldNode(final MessageType message, ParentNode parentNode, FieldDescriptor field, String prepend) {
		Object value;
		// Message fields default to an empty DynamicMessage of the field's type, so they still
		// take the message branch and get a message node.
		if (field.getJavaType() == FieldDescriptor.JavaType.MESSAGE)
			value = DynamicMessage.getDefaultInstance(field.getMessageType());
		else
			value = FieldValues.defaultValue(field);

		return createFieldNode(message, parentNode, field, prepend, true, value);
	}

	protected TreeNode createFieldNode(final MessageType message, ParentNode parentNode, FieldDescriptor field, String prepend, boolean explicitly, Object value) {
		// Any non-Message value, including null, becomes a ScalarNode.
		if (!(value instanceof Message)) {
			return new ScalarNode(this, parentNode, field, prepend, explicitly, value);
		}

		Message messageValue = (Message) value;
		ProtocolMessageNode protocolMessageNode;
		// Types are matched by full name rather than by descriptor identity, so messages parsed
		// dynamically from a loaded descriptor still get the Any, Duration and Timestamp nodes.
		if (messageValue.getDescriptorForType().getFullName().equals(Any.getDescriptor().getFullName()))
			protocolMessageNode = new AnyNode(this, message, parentNode, field, prepend, explicitly, messageValue);
		else if (messageValue.getDescriptorForType().getFullName().equals(Duration.getDescriptor().getFullName()))
			protocolMessageNode = new DurationNode(this, message, parentNode, field, prepend, explicitly, messageValue);
		else if (messageValue.getDescriptorForType().getFullName().equals(Timestamp.getDescriptor().getFullName()))
			protocolMessageNode = new TimestampNode(this, message, parentNode, field, prepend, explicitly, messageValue);
		else
			protocolMessageNode = new ProtocolMessageNode(this, message, parentNode, field, prepend, explicitly, messageValue);

		// The summary is computed once here, after the node is fully constructed.
		protocolMessageNode.updateSummary();
		return protocolMessageNode;
	}

	protected boolean isRootVisible() {
		return rootVisible;
	}

	public void refresh() {
		// Reports the whole tree as changed, starting at the root.
		fireTreeStructureChanged(this, new Object[]{root}, null, null);
	}

	public void update(Object[] path) {
		fireTreeStructureChanged(this, path, null, null);
	}

	@Override
	protected String typeName(Object node) {
		String name = ((TreeNode) node).getName();
		// Falls back to the superclass type name when the node has no name.
		return name == null ? super.typeName(node) : name;
	}

	@Override
	protected Object formatValue(Object valueObject) {
		return ((TreeNode) valueObject).getSummary();
	}

	@Override
	public boolean isLeaf(Object node) {
		return ((TreeNode) node).isLeaf();
	}

	@Override
	protected Object childAt(Object parent, int index) {
		return ((TreeNode) parent).getChild(index);
	}

	@Override
	protected int countChildren(Object parent) {
		return ((TreeNode) parent).getChildCount();
	}

	public DecodedMessage decode(String typeName, ByteString java) {
		return decoder.decode(typeName, java);
	}
}
