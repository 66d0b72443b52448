/*
 * Supplies field values to ProtocolMessageNode.createFieldNode by reading them back from the
 * message node's current child nodes rather than from a parsed message.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;

class FieldValueSource implements FieldValueProvider
{
	final ProtocolMessageNode owner;

	FieldValueSource(ProtocolMessageNode owner)
	{
		this.owner = owner;
	}

	@Override
	public Object getValue(FieldDescriptor fieldDescriptor)
	{
		// The value goes through the owner's getFieldValue hook, so subclasses that override it
		// also change what is read here.
		return this.owner.getFieldValue(fieldDescriptor, this.owner.findFieldNode(fieldDescriptor));
	}

	@Override
	public boolean hasValue(FieldDescriptor fieldDescriptor)
	{
		return this.owner.findFieldNode(fieldDescriptor).isPresent();
	}

	@Override
	public int getCount(FieldDescriptor fieldDescriptor)
	{
		FieldNode node = this.owner.findFieldNode(fieldDescriptor);
		// A RepeatedValueNode reports its number of children; any other node counts as one value.
		return node instanceof RepeatedValueNode ? ((RepeatedValueNode)node).getChildCount() : 1;
	}
}
