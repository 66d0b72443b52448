/*
 * Supplies field values to ProtocolMessageNode.createFieldNode straight from a protobuf Message:
 * either the parsed message or a default instance when a node is expanded.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

class MessageValueSource implements FieldValueProvider
{
	final Message message;
	final ProtocolMessageNode owner;

	MessageValueSource(ProtocolMessageNode owner, Message message)
	{
		this.owner = owner;
		this.message = message;
	}

	@Override
	public Object getValue(FieldDescriptor fieldDescriptor)
	{
		return this.message.getField(fieldDescriptor);
	}

	@Override
	public boolean hasValue(FieldDescriptor fieldDescriptor)
	{
		return this.message.hasField(fieldDescriptor);
	}

	@Override
	public int getCount(FieldDescriptor fieldDescriptor)
	{
		// In ProtocolMessageNode this is only asked for map and repeated fields, before the list
		// value is read.
		return this.message.getRepeatedFieldCount(fieldDescriptor);
	}
}
