/*
 * Tree node for one protobuf field, giving its descriptor, presence, current value and expand
 * action.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;

public interface FieldNode {
    FieldDescriptor getFieldDescriptor();
    boolean isPresent();
    Object getValue();
    void expand();
    
}
