/*
 * Tree node that owns field children; children report content changes, field changes, field
 * removals and oneof switches to it through these callbacks.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.OneofDescriptor;

public interface ParentNode extends TreeNode {
    void notifyChanged();
    void onFieldChanged(FieldDescriptor descriptor);
    void onFieldRemoved(FieldDescriptor descriptor);
    void onOneofChanged(OneofDescriptor oneOf, FieldDescriptor descriptor);
    
}
