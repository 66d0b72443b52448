/*
 * Base of a lazily built tree of nodes over parsed JSON values, used by JSONTreeTableModel. Each
 * node caches child nodes in an array that getChild fills on demand through the subclass's
 * createChild. The array is sized from getChildCount, which subclasses read from the live JSON
 * data. The editing methods (insert, remove, move) change the JSON data first, then reshape the
 * cache so its positions match, then report the change to the owning model through its fireNodes
 * methods. Each cached node's index, and for arrays its "[n]" name, is kept equal to its position.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import com.xk72.json.JSONUtils;

public abstract class JsonNode {
    /**
     * Model that builds child nodes and receives change events; subclasses keep their own field
     * holding the same reference.
     */
    final JSONTreeTableModel owner;
    private final JsonNode parent;
    private String name;
    /**
     * Cache of created child nodes by position. It stays null until the first getChild call, and
     * null slots are built on demand. Its length can lag behind getChildCount.
     */
    private JsonNode[] children;
    /**
     * Position within the parent, kept in step with the parent's cache by removeChild,
     * openChildSlot and swapChildren.
     */
    private int index;

    public JsonNode(JSONTreeTableModel owner, String name, JsonNode parent, int index) {
        this.owner = owner;
        this.children = null;
        this.name = name;
        this.parent = parent;
        this.index = index;
    }

    /**
     * Despite the name, this returns the path from the root down to and including this node, such
     * as [root, obj, this]. The fire calls use it as the tree path of the node whose children
     * changed.
     */
    public JsonNode[] getChildren() {
        List<JsonNode> list = new ArrayList<JsonNode>();
        collectPathInto(list);
        return list.toArray(new JsonNode[list.size()]);
    }

    // collect in ascendant order the path from root to this node, including itself
    private void collectPathInto(List<JsonNode> list) {
        if (parent != null) parent.collectPathInto(list);
        list.add(this);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JsonNode getParent() {
        return parent;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public abstract String getTypeName();

    public abstract Object getValue();

    public abstract String getValueText();

    public abstract JsonNode createChild(int index);

    /**
     * Returns the cached child at i, creating it through createChild on first access. If the data
     * gained entries since the cache was sized, the cache grows to the current count and keeps
     * existing nodes. An index out of range gives null, for example i = 3 when there are 3
     * children.
     */
    public JsonNode getChild(int i) {
        int childCount = getChildCount();
        if (i >= 0 && i < childCount) {
            if (children == null) {
                children = new JsonNode[childCount];
            } else if (children.length <= i) {
                JsonNode[] bigger = new JsonNode[childCount];
                System.arraycopy(children, 0, bigger, 0, children.length);
                children = bigger;
            }
            JsonNode child = children[i];
            if (child == null) {
                child = createChild(i);
                children[i] = child;
                return child;
            }

            return child;
        }

        return null;
    }

    /**
     * Drops the cached node so the next getChild rebuilds it from the current data; indexes out of
     * range are ignored.
     */
    public void clearChild(int i) {
        if (children != null && i >= 0 && i < children.length) {
            children[i] = null;
        }
    }

    /**
     * Must run after the entry is removed from the JSON data, because the new cache is sized from
     * the already reduced getChildCount. Example: cache of 4, index 1, data now 3. Slot 0 is kept,
     * slots 2 and 3 move to 1 and 2, and their nodes get indexes 1 and 2.
     */
    protected void removeChild(int index) {
        if (children != null && index >= 0 && index < children.length) {
            JsonNode[] shrunk = new JsonNode[getChildCount()];

            assert shrunk.length >= children.length - 1;
            System.arraycopy(children, 0, shrunk, 0, index);
            System.arraycopy(children, index + 1, shrunk, index, children.length - (index + 1));
            for (int i = index + 1; i < children.length; i++) {
                if (children[i] != null) {
                    children[i].setIndex(i - 1);
                }
            }
            children = shrunk;
        }
    }

    /**
     * Must run after the value is inserted into the data, so getChildCount already includes it.
     * Example: cache of 3, atIndex 1, count now 4. Slot 0 stays, slots 1 and 2 shift to 2 and 3,
     * and slot 1 is left null for getChild to build. At or past the cache end nothing shifts, and
     * getChild grows the cache later.
     */
    protected void openChildSlot(int atIndex) {
        if (children != null && atIndex >= 0 && atIndex < children.length) {
            JsonNode[] spread = new JsonNode[getChildCount()];

            assert spread.length > children.length;
            System.arraycopy(children, 0, spread, 0, atIndex);
            System.arraycopy(children, atIndex, spread, atIndex + 1, children.length - atIndex);
            for (int i = atIndex; i < children.length; i++) {
                if (children[i] != null) {
                    children[i].setIndex(i + 1);
                }
            }
            children = spread;
        }
    }

    public abstract int getChildCount();

    /**
     * Inserts a sibling at this node's position, pushing this node one place down; object parents
     * receive a null key. A node whose parent is neither an array nor an object throws, and the
     * root has no parent.
     */
    public void insertBefore(Object value) {
        if (parent instanceof JSONArrayNode) {
            ((JSONArrayNode) parent).insert(getIndex(), value);
        } else if (parent instanceof JsonObjectNode) {
            ((JsonObjectNode) parent).insertValue(null, getIndex(), value);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Same as insertBefore but one place later, so index 2 inserts at 3.
     */
    public void insertAfter(Object value) {
        if (parent instanceof JSONArrayNode) {
            ((JSONArrayNode) parent).insert(getIndex() + 1, value);
        } else if (parent instanceof JsonObjectNode) {
            ((JsonObjectNode) parent).insertValue(null, getIndex() + 1, value);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public void removeFromParent() {
        // Read before the data changes, so the cache update and the event both use this node's old
        // position.
        int index = getIndex();

        // Objects drop the value by key and arrays by position, before the cache is shifted to
        // match.
        if (parent instanceof JsonObjectNode) {
            ((JsonObjectNode) parent).getJsonObject().remove(getName());
        } else if (parent instanceof JSONArrayNode) {
            try {
                JSONUtils.remove(((JSONArrayNode) parent).getArray(), index);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new UnsupportedOperationException();
        }

        parent.removeChild(index);
        // Reported with the parent's path, the old position and this node, which is no longer in
        // the cache.
        owner.fireNodesRemoved(parent, parent.getChildren(), new int[]{index}, new JsonNode[]{this});
        // removeChild left this node's own index unchanged, so refreshFrom receives the removed
        // position.
        if (parent instanceof JSONArrayNode) {
            ((JSONArrayNode) parent).refreshFrom(getIndex());
        }
    }

    /**
     * Swaps with the previous sibling in both the cache and the data, so index 2 trades places
     * with 1.
     */
    public void moveUp() {
        int index = getIndex();
        parent.swapChildren(index, index - 1);
    }

    public void moveDown() {
        int index = getIndex();
        parent.swapChildren(index, index + 1);
    }

    /**
     * Swaps cache slots first and resets the index of each moved node, plus the "[n]" name for
     * arrays. If only one index lies inside the cache, that slot is cleared so it is rebuilt from
     * the swapped data. The JSON itself is swapped next. The move is then reported as a removal
     * and an insertion at newIndex, followed by a change at oldIndex.
     */
    protected void swapChildren(int oldIndex, int newIndex) {
        if (children != null) {
            if (newIndex < children.length) {
                if (oldIndex < children.length) {
                    JsonNode tmp = children[oldIndex];
                    children[oldIndex] = children[newIndex];
                    children[newIndex] = tmp;
                    if (children[oldIndex] != null) {
                        children[oldIndex].setIndex(oldIndex);
                        if (this instanceof JSONArrayNode) {
                            children[oldIndex].setName("[" + oldIndex + "]");
                        }
                    }
                    if (children[newIndex] != null) {
                        children[newIndex].setIndex(newIndex);
                        if (this instanceof JSONArrayNode) {
                            children[newIndex].setName("[" + newIndex + "]");
                        }
                    }
                } else {
                    children[newIndex] = null;
                }
            } else if (oldIndex < children.length) {
                children[oldIndex] = null;
            }
        }
        if (this instanceof JsonObjectNode) {
            ((JsonObjectNode) this).getJsonObject().swapKeys(oldIndex, newIndex);
        } else if (this instanceof JSONArrayNode) {
            try {
                JSONUtils.swap(((JSONArrayNode) this).getArray(), oldIndex, newIndex);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new UnsupportedOperationException();
        }

        // Fetched after the data swap, so a cleared slot is rebuilt with the new content.
        JsonNode newNode = getChild(newIndex);
        JsonNode[] children = getChildren();
        owner.fireNodesRemoved(this, children, new int[]{oldIndex}, new JsonNode[]{newNode});
        owner.fireNodesInserted(this, children, new int[]{newIndex}, new JsonNode[]{newNode});
        owner.fireNodesChanged(this, children, new int[]{oldIndex}, new JsonNode[]{getChild(oldIndex)});
    }

    public String toString() {
        return getName();
    }
}
