/*
 * Tree node for a JSON array. Its children are built from the elements and named by index, such as
 * "[0]". An insertion updates the JSONArray first, then opens a child slot, then notifies the
 * model. After that, the elements past the insertion point are renamed so their names match their
 * new indices.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.json.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONArrayNode extends JsonNode {
    private final JSONArray array;
    final JSONTreeTableModel model;

    public JSONArrayNode(JSONTreeTableModel model, String name, JSONArray array, JsonNode parent, int parentIndex) {
        super(model, name, parent, parentIndex);
        this.model = model;
        this.array = array;
    }

    public JSONArray getArray() {
        return array;
    }

    @Override
    public String getValueText() {
        return JSONUtils.format(array);
    }

    @Override
    public String getTypeName() {
        return "Array";
    }

    @Override
    public Object getValue() {
        // An array has no single scalar value, so this is null. Its text form comes from
        // getValueText.
        return null;
    }

    @Override
    public int getChildCount() {
        return array.length();
    }

    @Override
    public JsonNode createChild(int index) {
        try {
            // An index the array rejects with JSONException yields a null child instead of an
            // exception.
            return model.createNode(this, index, "[" + index + "]", array.get(index));
        } catch(JSONException jse) {
            return null;
        }
    }

    public void append(Object o) {
        // Inserting at the current child count places the element after the last one.
        insert(getChildCount(), o);
    }

    public void insert(int position, Object o) {
        // A null object is ignored: nothing is inserted and no event fires.
        if(o != null) {
            JSONUtils.insert(array, position, o);
            // The array must already hold the element before this point, so that
            // getChild(position) can build the node sent in the insertion event.
            openChildSlot(position);
            model.fireNodesInserted(this, getChildren(), new int[] { position },
                new JsonNode[] { getChild(position) });
            // Example: inserting at 1 into a 3-element array leaves 4 children. refreshFrom(2)
            // then renames the elements at 2 and 3 to "[2]" and "[3]".
            refreshFrom(position + 1);
        }
    }

    public void refreshFrom(int index) {
        int childCount = getChildCount();
        // There is nothing to rename once index reaches the child count, which covers an insertion
        // at the end.
        if(index >= childCount) {
            return;
        }
        int [] indices = new int[childCount - index];
        JsonNode [] nodes = new JsonNode[childCount - index];

        // renumber the names of the shifted elements
        for(int c = 0; c < indices.length; ++c) {
            indices[c] = index + c;
            nodes[c] = getChild(index + c);
            nodes[c].setName("[" + (index + c) + "]");
        }
        model.fireNodesChanged(this, getChildren(), indices, nodes);
    }
}
