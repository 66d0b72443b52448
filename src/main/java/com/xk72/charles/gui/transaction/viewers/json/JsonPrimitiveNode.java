/*
 * Root node for a document that is a single primitive value. It has no name, no parent and index
 * -1, and it exposes the value as one child named "value" built by the model.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.json.JSONUtils;

public class JsonPrimitiveNode extends JsonNode {
    private Object value;
    final JSONTreeTableModel owner5;

    public JsonPrimitiveNode(JSONTreeTableModel owner, Object value) {
        super(owner, null, null, -1);
        this.owner5 = owner;

        this.value = value;
    }

    public String getValueText() {
        return JSONUtils.format(this.value);
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getTypeName() {
        return "Primitive Value";
    }

    public Object getValue() {
        return this.value;
    }

    /**
     * Only position 0 exists, matching getChildCount of 1; any other index throws.
     */
    public JsonNode createChild(int i) {
        if (i == 0) {
            return owner5.createNode(this, 0, "value", value);
        }

        throw new IllegalArgumentException();
    }

    public int getChildCount() {
        return 1;
    }

}
