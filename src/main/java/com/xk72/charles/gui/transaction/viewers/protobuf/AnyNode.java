/*
 * Shows a protobuf Any message in the tree, decoding its value bytes as the message type that its
 * type_url names. The constructor finds both fields once, and only when they have the expected
 * scalar types. When type_url changes, onFieldChanged rebuilds the value child, and
 * createFieldNode decodes it through the owner model. When the message is read back, getFieldValue
 * turns a decoded child back into bytes.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.Type;
import com.google.protobuf.Message;
import com.xk72.protobuf.MessageType;

public class AnyNode extends MessageNode {
    private final FieldDescriptor typeUrlField;
    private final FieldDescriptor valueField;

    public AnyNode(ProtobufTreeModel owner, MessageType schema, ParentNode parent, FieldDescriptor field, String label, boolean present, Message message) {
        super(owner, schema, parent, field, label, present, message);
        
        // Each field stays null unless it is a non-repeated, non-extension field of the right type
        // (string for type_url, bytes for value); the methods below then fall back to the default
        // behaviour.
        this.typeUrlField = findScalarField(Type.STRING, message.getDescriptorForType().findFieldByName("type_url"));
        this.valueField = findScalarField(Type.BYTES, message.getDescriptorForType().findFieldByName("value"));
    }

    @Override
    public void onFieldChanged(FieldDescriptor field) {
        super.onFieldChanged(field);
        
        // The value child was decoded with the old type URL, so it must be rebuilt for its
        // sub-tree to match the new type.
        if (field.equals(this.typeUrlField) && this.valueField != null) {
            // rebuild the value field node so it is decoded with the new type URL
            replaceFieldNode(this.valueField);
        }
    }

    @Override
    protected TreeNode createFieldNode(FieldDescriptor field, String name, FieldValueProvider message) {
        // The value field is decoded only when both fields exist. Any failure in reading, casting
        // or decoding is caught, and the default node from the superclass is built instead.
        if (field.equals(this.valueField) && this.typeUrlField != null) {
            try {
                String typeUrl = (String) message.getValue(this.typeUrlField);
                ByteString value = (ByteString) message.getValue(field);
                DecodedMessage decodedMessage = owner.decode(typeUrl, value);
                return owner.createFieldNode(decodedMessage.getMessageType(), this, field, name, true, decodedMessage.getMessage());
            } catch (Exception e) {
                // ignore
            }
        }
        
        // default
        return super.createFieldNode(field, name, message);
    }

    @Override
    protected Object getFieldValue(FieldDescriptor field, FieldNode fieldNode) {
        // A decoded value child holds a Message, but the Any field stores bytes, so it is
        // serialized again; any other child keeps the superclass value.
        if (field.equals(this.valueField) && fieldNode instanceof ProtocolMessageNode) {
            Message value = (Message) fieldNode.getValue();
            return value.toByteString();
        } else {
            return super.getFieldValue(field, fieldNode);
        }
    }
}
