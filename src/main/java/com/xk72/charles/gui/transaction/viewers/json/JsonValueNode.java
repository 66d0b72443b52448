/*
 * Leaf node holding a scalar JSON value with a type label chosen by its creator. It has no
 * children, so getChild never reaches createChild.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.json.JSONUtils;

public class JsonValueNode extends JsonNode {
    private final String typeName;
    private final Object value;
    final JSONTreeTableModel owner2;

    public JsonValueNode(JSONTreeTableModel owner, String name, String typeName, Object value, JsonNode parent, int index) {
        super(owner, name, parent, index);
        this.owner2 = owner;

        this.typeName = typeName;
        this.value = value;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getValueText() {
        return JSONUtils.format(this.value);
    }

    /**
     * A String comes back unchanged. Any other value comes back as the text from JSONUtils.format,
     * so a number is returned as text rather than as a number object.
     */
    public Object getValue() {
        if (this.value instanceof String) return value;
        return getValueText();
    }

    public JsonNode createChild(int index) {
        throw new UnsupportedOperationException();
    }

    public int getChildCount() {
        return 0;
    }

}
