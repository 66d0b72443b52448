/*
 * Base for message nodes that treat well-known message types specially, with helpers to check a
 * field's shape and read a numeric child value.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.Type;
import com.google.protobuf.Message;
import com.xk72.protobuf.MessageType;

public abstract class MessageNode extends ProtocolMessageNode {

	final ProtobufTreeModel owner;
    public MessageNode(ProtobufTreeModel owner, MessageType schema, ParentNode parent, FieldDescriptor field, String name, boolean present, Message message) {
        super(owner, schema, parent, field, name, present, message);
        this.owner = owner;
    }

    protected FieldDescriptor findScalarField(Type type, FieldDescriptor field) {
        // Returns null when the type, repeated flag or extension flag does not match, so
        // subclasses can test for null and skip their special handling.
        if (field.getType() == type && !field.isExtension() && !field.isRepeated()) {
            return field;
        } else {
            return null;
        }
    }

    protected Number getNumber(FieldDescriptor field) {
        FieldNode fieldNode = findFieldNode(field);
        // Returns null when the field has no child node; otherwise the child's value is cast to
        // Number, so it must be numeric.
        return (fieldNode == null) ? null : (Number) fieldNode.getValue();
    }

}
