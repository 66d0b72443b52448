package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.xk72.protobuf.MessageType;

import java.util.List;

/**
 * A delimited message list.  Has a cut-down interface.
 */
public class DelimitedMessageList extends RepeatedFieldNode {

	final ProtobufTreeModel parent;
	private final Descriptor messageDescriptor;

	/**
	 * A new message list.
	 *
	 * @param parent           model.
	 * @param parentMessage    message context.
	 * @param fieldName        field name.
	 * @param messageDescriptor type of each element.
	 * @param children         child nodes.
	 */
	public DelimitedMessageList(ProtobufTreeModel parent, MessageType parentMessage, String fieldName, Descriptor messageDescriptor, List<Message> children) {
		// No field descriptor or value applies to the list itself, only the field name and its
		// children.
		super(parent, parentMessage, null, null, fieldName, children);
		this.parent = parent;
		this.messageDescriptor = messageDescriptor;
	}

	@Override
	public void onFieldChanged(FieldDescriptor fieldDescriptor) {
	}

	@Override
	public String getName() {
		return "Delimited Message List";
	}

	@Override
	public String getSummary() {
		return getChildCount() + " messages";
	}

	@Override
	public void notifyChanged() {
	}

	@Override
	protected TreeNode createChild(String message) {
		// Each new child starts from an empty default instance of the element type.
		DynamicMessage dynamicMessage = DynamicMessage.getDefaultInstance(messageDescriptor);
		return parent.createFieldNode(getSchema(), this, null, message, true, dynamicMessage);
	}
}
