/*
 * Makes the AMF tree editable by deciding which cells accept edits and applying those edits to the
 * nodes. Column 0 is a map entry key, column 1 a type name chosen from the editor's combo box, and
 * column 2 a value. Only EditableNode instances can change. Typed value text is converted to the
 * node's type, and a type change replaces the value with one derived from the old value or with a
 * default. Editor errors are reported through CharlesContext's error call instead of being thrown
 * back to the table.
 */
package com.xk72.charles.gui.transaction.editors.amf;

import com.xk72.amf.AMFDate;
import com.xk72.amf.AMFEditableValue;
import com.xk72.amf.AMFSimpleValue;
import com.xk72.amf.AMFTypedObject;
import com.xk72.amf.AMFUndefined;
import com.renleto.CharlesContext;
import com.xk72.charles.gui.transaction.editors.EditorException;
import com.xk72.charles.gui.transaction.viewers.lib.EditableNode;
import com.xk72.charles.gui.transaction.viewers.lib.MapEntryNode;
import com.xk72.util.ConversionException;
import com.xk72.util.StringConverter;

import java.text.ParseException;
import java.util.Date;

public class AMFTreeModel extends com.xk72.charles.gui.transaction.viewers.amf.AMFTreeModel {
    public AMFTreeModel(Object root) {
        super(root);
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
        if (node instanceof EditableNode) {
            EditableNode editableNode = (EditableNode) node;

            // Column 2 is allowed for AMF editable values, dates, strings, numbers, booleans and
            // typed objects without checking isEditable, while column 1 also needs isEditable to
            // be true.
            if (column == 2) {
                Object o = editableNode.getValue();

                if ((o instanceof AMFEditableValue) || (o instanceof AMFDate) || (o instanceof String) || (o instanceof Number) || (o instanceof Boolean) || (o instanceof AMFTypedObject)) {
                    return true;
                }
            } else if (column == 1) {
                if (editableNode.isEditable()) {
                    Object value = editableNode.getValue();
                    // Only null or simple values may change type, so containers keep their type
                    // column fixed.
                    if ((value == null) || (value instanceof AMFSimpleValue) || (value instanceof String) || (value instanceof Number) || (value instanceof Boolean)) {
                        return true;
                    }
                }
            } else if (column == 0) {
                // Column 0 is editable only for map entries whose key is marked editable.
                if (node instanceof MapEntryNode) {
                    MapEntryNode mapEntryNode = (MapEntryNode) node;
                    if (mapEntryNode.isKeyEditable())
                        return true;
                }
            }
        }

        return false;
    }

    @Override
    public void setValueAt(Object value, Object node, int column) {
        if (node instanceof EditableNode) {
            if (column == 2) {
                EditableNode editableNode = (EditableNode) node;
                Object originalValue = editableNode.getValue();
                // For a typed object, the entered string becomes its class definition's name and
                // the object itself is kept.
                if (originalValue instanceof AMFTypedObject) {
                    ((AMFTypedObject) originalValue).getClassDefinition().setClassName((String) value);
                } else {
                    try {
                        Class<?> clazz = editableNode.getType();
                        // Text is converted only when the node has a type. For example, "3.5" on a
                        // node typed Double.class is passed to StringConverter with Double.class,
                        // while a node with no type receives the raw string.
                        if (value instanceof String && clazz != null) {
                            try {
                                value = StringConverter.convert((String) value, clazz);
                            } catch (ConversionException ex) {
                                // The conversion cause is unwrapped so that a ParseException
                                // becomes the EditorException's direct cause, which selects the
                                // format message below.
                                throw new EditorException("Failed to convert to the correct type", ex.getCause() != null ? ex.getCause() : ex);
                            }
                        }
                        editableNode.setValue(value);
                    } catch (EditorException ex) {
                        if (ex.getCause() != null && ex.getCause() instanceof ParseException)
                            CharlesContext.getInstance().error("The value is not in the correct format: " + ex.getCause().getMessage());
                        else
                            CharlesContext.getInstance().error("An error occurred updating the value: " + ex.getMessage());
                    }
                }
            } else if (column == 1) {
                String type = (String) getValueAt(node, column);
                // Choosing the type already shown does nothing. A null type or null choice always
                // goes on to the branches below.
                if ((type == null) || (value == null) || (!(type.equals(value)))) {
                    EditableNode editableNode = (EditableNode) node;
                    Object currentValue = editableNode.getValue();

                    try {
                        // "Null" or a null choice clears both value and type.
                        if ((value == null) || (value.equals("Null"))) {
                            editableNode.setValue((Object) null);
                            editableNode.setType((Class<?>) null);
                        } else if (value.equals("Undefined")) {
                            editableNode.setValue(new AMFUndefined());
                            editableNode.setType(AMFUndefined.class);
                        } else if (value.equals("Boolean")) {
                            if (currentValue != null) {
                                // Boolean.valueOf gives true only for "true" in any case, so a
                                // previous value of 1.0 becomes false.
                                editableNode.setValue(Boolean.valueOf(currentValue.toString()));
                            } else {
                                editableNode.setValue(Boolean.FALSE);
                            }
                            editableNode.setType(Boolean.class);
                        } else if (value.equals("Number")) {
                            if (currentValue != null) {
                                try {
                                    // Text that parses as a double is kept, so "12" becomes 12.0.
                                    // Anything else, such as "abc", falls back to 0.0.
                                    editableNode.setValue(Double.valueOf(currentValue.toString()));
                                } catch (NumberFormatException ex) {
                                    editableNode.setValue(Double.valueOf(0.0));
                                }
                            } else {
                                editableNode.setValue(Double.valueOf(0.0));
                            }
                            editableNode.setType(Double.class);
                        } else if (value.equals("String")) {
                            if (currentValue != null) {
                                // Any previous value becomes its toString text.
                                editableNode.setValue(currentValue.toString());
                            } else {
                                editableNode.setValue("");
                            }
                            editableNode.setType(String.class);
                        } else if ((value.equals("Date"))) {
                            if (currentValue != null) {
                                try {
                                    // The old value's text is parsed as a date, and the current
                                    // time is used when parsing fails or there is no old value. A
                                    // choice matching none of these names leaves the node
                                    // unchanged.
                                    editableNode.setValue(AMFDate.valueOf(currentValue.toString()));
                                } catch (ParseException e) {
                                    editableNode.setValue(new AMFDate(new Date()));
                                }
                            } else
                                editableNode.setValue(new AMFDate(new Date()));
                            editableNode.setType(AMFDate.class);
                        }

                    } catch (EditorException ex) {
                        if (ex.getCause() != null && ex.getCause() instanceof ParseException)
                            CharlesContext.getInstance().error("The value is not in the correct format: " + ex.getCause().getMessage());
                        else
                            CharlesContext.getInstance().error("An error occurred updating the value: " + ex.getMessage());
                    }
                }
            } else if (column == 0) {
                if (node instanceof MapEntryNode) {
                    MapEntryNode mapEntryNode = (MapEntryNode) node;
                    // Key edits apply only to map entries, and the new key is taken as a String.
                    mapEntryNode.setKey((String) value);
                }
            }
        }
    }
}
