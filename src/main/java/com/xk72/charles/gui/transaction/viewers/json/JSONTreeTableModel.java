/*
 * Tree-table model over parsed JSON. createNode picks a node class for each value, and the
 * overridden type, value, child and count lookups all delegate to that node. Leaf status is
 * decided by node class alone. uniqueName returns a name not found among the names an iterator
 * supplies.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.lib.ValueTreeModel;
import com.xk72.json.OrderedJsonObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONTreeTableModel extends ValueTreeModel {
    static final Logger log = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.json.JSONTreeTableModel");

    public static final JsonNode[] EMPTY_NODES = new JsonNode[0];

    /**
     * A name not already used is returned unchanged. Examples: null gives "new_prop_0" or the next
     * free number. A taken "a" gives "a_0". A taken "x_3" gives "x_4" or higher. A taken "x_y"
     * gives "x_y_0", because the suffix is not a number.
     */
    public static String uniqueName(String newName, Iterator<String> i) {
        Set<String> names = new HashSet<String>();
        while(i.hasNext()) {
            names.add(i.next());
        }
        if(newName == null || names.contains(newName)) {
            String newBase;
            int count = 0;
            if(newName == null) {
                newBase = "new_prop_";
            } else {
                int p = newName.lastIndexOf('_');
                if(p < 0) {
                    newBase = newName + "_";
                } else {
                    try {
                        count = Integer.parseInt(newName.substring(p + 1));
                        ++count;
                    } catch (NumberFormatException nfe) {
                        count = 0;
                    }
                    // count is 0 here either when the suffix failed to parse or when it was -1. In
                    // both cases the whole name becomes the base.
                    if(count == 0) {
                        newBase = newName + "_";
                    } else {
                        newBase = newName.substring(0, p + 1);
                    }
                }
            }
            // The set is finite and count keeps rising, so a free name is always reached.
            for(;;) {
                newName = newBase + count;
                if(!names.contains(newName)) break;
                ++count;
            }
        }
        return newName;
    }

    public JSONTreeTableModel(Object root) {
        // The base model starts with no root, which is then replaced by a node. Every lookup below
        // casts to JsonNode, so the root must be one.
        super(null);
        this.root = createNode(null, -1, null, root);
    }

    public void setRoot(Object root) {
        this.root = createNode(null, -1, null, root);
        // A structure-changed event on the new root tells views to rebuild the whole tree.
        fireTreeStructureChanged(this.root, new Object[] {this.root}, null, null);
    }

    @Override
    protected String typeName(Object obj) {
        // Each lookup here casts to JsonNode. A subclass that holds other kinds of objects must
        // override these methods, as JSONRPCMethodTreeModel does.
        return ((JsonNode)obj).getTypeName();
    }

    @Override
    protected Object formatValue(Object obj) {
        return ((JsonNode)obj).getValue();
    }

    @Override
    protected Object childAt(Object parent, int index) {
        return ((JsonNode)parent).getChild(index);
    }

    @Override
    public boolean isLeaf(Object node) {
        // Object nodes, array nodes and primitive root nodes count as expandable. JsonValueNode
        // and JsonNullNode are always leaves.
        return !(node instanceof JsonObjectNode)
            && !(node instanceof JSONArrayNode)
            && !(node instanceof JsonPrimitiveNode);
    }

    protected JsonNode createNode(JsonNode parent, int index, String name, Object data) {
        if(data instanceof JSONObject) {
            // Every JSONObject is assumed to be a OrderedJsonObject; any other subclass throws
            // ClassCastException here.
            return new JsonObjectNode(this, name, (OrderedJsonObject)data, parent, index);
        } else if(data instanceof JSONArray) {
            // Objects and arrays are matched before the root check, so a root object or array gets
            // a normal container node.
            return new JSONArrayNode(this, name, (JSONArray)data, parent, index);
        } else if(parent == null) {
            // only occurs for the root
            return new JsonPrimitiveNode(this, data);
        }
        // This JSON null check comes after the root check, so a top-level null becomes a
        // JsonPrimitiveNode rather than a JsonNullNode.
        if(data == JSONObject.NULL) {
            return new JsonNullNode(this, name, data, parent, index);
        }
        // The type label comes from the base model's typeName on the raw value, because
        // JsonValueNode does not work it out itself.
        return new JsonValueNode(this, name, super.typeName(data), data, parent, index);
    }

    @Override
    protected int countChildren(Object parent) {
        return ((JsonNode)parent).getChildCount();
    }
}
