/*
 * Leaf value node whose type label is always "Null"; otherwise it behaves exactly as
 * JsonValueNode.
 */
package com.xk72.charles.gui.transaction.viewers.json;

public class JsonNullNode extends JsonValueNode {
    final JSONTreeTableModel owner3;

    public JsonNullNode(JSONTreeTableModel owner, String name, Object value, JsonNode parent, int index) {
        super(owner, name, "Null", value, parent, index);
        this.owner3 = owner;
    }
}
