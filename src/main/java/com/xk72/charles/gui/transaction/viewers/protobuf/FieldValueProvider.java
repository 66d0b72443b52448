/*
 * Source of field values, presence and repeated counts, looked up by field descriptor.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;

public interface FieldValueProvider {
    Object getValue(FieldDescriptor field);
    boolean hasValue(FieldDescriptor field);

    int getCount(FieldDescriptor field);
}
