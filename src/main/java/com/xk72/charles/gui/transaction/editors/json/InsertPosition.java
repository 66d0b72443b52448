/*
 * Immutable pairing of a container node and a child index, telling the transfer handler where
 * dropped or pasted JSON values are inserted.
 */
package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.gui.transaction.viewers.json.JsonNode;

class InsertPosition {
    private final JsonNode node;
    private final int index;

    public InsertPosition(JsonNode node, int index) {
        this.node = node;
        this.index = index;
    }

    public JsonNode getNode() {
        return node;
    }

    public int getIndex() {
        return index;
    }
}
