/*
 * Node for a JSON object whose children are its key/value pairs, in the OrderedJsonObject's key
 * order. The child count and the child at a position are read from the object itself. Adding a
 * value edits the object before the cached children and the model's listeners are updated.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import java.util.logging.Level;

import org.json.JSONException;

import com.xk72.json.JSONUtils;
import com.xk72.json.OrderedJsonObject;

/**
 * Node for a JSON object. Child order follows the key order of the OrderedJsonObject.
 */
public class JsonObjectNode extends JsonNode {
    private final OrderedJsonObject jsonObject;
    final JSONTreeTableModel owner4;

    public JsonObjectNode(JSONTreeTableModel owner, String name, OrderedJsonObject jsonObject, JsonNode parent, int index) {
        super(owner, name, parent, index);
        this.owner4 = owner;

        this.jsonObject = jsonObject;
    }

    public OrderedJsonObject getJsonObject() {
        return jsonObject;
    }

    public String getValueText() {
        return JSONUtils.format(jsonObject);
    }

    public String getTypeName() {
        return "Object";
    }

    public Object getValue() {
        return null;
    }

    public int getChildCount() {
        return jsonObject.length();
    }

    /**
     * Looks up the key at that position in names() and has the model build the node for its value.
     * A JSON error is logged and gives a null child.
     */
    public JsonNode createChild(int index) {
        try {
            String key = (String) jsonObject.names().get(index);
            return owner4.createNode(this, index, key, jsonObject.get(key));
        } catch (JSONException e) {
            JSONTreeTableModel.log.log(Level.WARNING, e.toString(), e);
            return null;
        }
    }

    /**
     * Appends under a key made unique against the existing keys, so the entry lands at the old
     * count, which getChild reaches by growing its cache. Null values are ignored.
     */
    public void putValue(String key, Object value) {
        if (value != null) {
            int index = getChildCount();
            jsonObject.put(JSONTreeTableModel.uniqueName(key, jsonObject.keys()), value);
            owner4.fireNodesInserted(this, getChildren(), new int[]{index}, new JsonNode[]{getChild(index)});
        }
    }

    /**
     * Inserts at position before. The data changes first, so openChildSlot sees the larger count
     * and getChild builds the new node.
     */
    public void insertValue(String key, int before, Object value) {
        if (value != null) {
            jsonObject.putOrdered(JSONTreeTableModel.uniqueName(key, jsonObject.keys()), before, value);
            openChildSlot(before);
            owner4.fireNodesInserted(this, getChildren(), new int[]{before}, new JsonNode[]{getChild(before)});
        }
    }
}
