/*
 * Presents AMF values as a Swing tree. countChildren and createChild decide the shape for each
 * value type, and childAt caches each created child per parent so an index is built once. Messages
 * split into header and body, body and header parts into three bean-property nodes, mixed arrays
 * into keyed map entries, and lists into indexed items. Value wrappers and externalized objects
 * take their children from the value they hold. findPath searches the tree depth first for a value
 * by identity and returns the TreePath to the node holding it.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFBlankValue;
import com.xk72.amf.AMFBodyPart;
import com.xk72.amf.AMFContainer;
import com.xk72.amf.AMFExternalizedObject;
import com.xk72.amf.AMFHeaderPart;
import com.xk72.amf.AMFMessage;
import com.xk72.amf.AMFMixedArray;
import com.xk72.amf.AMFStream;
import com.xk72.amf.AMFTypedObject;
import com.xk72.amf.AMFTypedValue;
import com.xk72.amf.AMFValue;
import com.xk72.amf.AMFValueWrapper;
import com.xk72.charles.gui.transaction.viewers.lib.BeanPropertyNode;
import com.xk72.charles.gui.transaction.viewers.lib.ListItemNode;
import com.xk72.charles.gui.transaction.viewers.lib.MapEntryNode;
import com.xk72.charles.gui.transaction.viewers.lib.ValueNode;
import com.xk72.charles.gui.transaction.viewers.lib.ValueTreeModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.TreePath;

public class AMFTreeModel extends ValueTreeModel {
    /**
     * Keyed by identity, so two equal but distinct AMF values keep separate child arrays; each
     * array's length is fixed at the parent's child count on first access.
     */
    private final Map<Object, Object[]> childCache = new IdentityHashMap<Object, Object[]>();

    public AMFTreeModel(Object root) {
        super(root);
    }

    /**
     * Returns null when the needle is not found; the root is never matched itself, only its
     * descendants.
     */
    public TreePath findPath(Object needle) {
        List<Object> backwardsPath = searchPath(this.getRoot(), needle, new HashSet<Object>());
        if (backwardsPath != null) {
            Object[] path = new Object[backwardsPath.size()];
            for (int i = 0;i < path.length;i ++) {
                // searchPath builds the list leaf first, so it is reversed here: [child, parent,
                // root] becomes the TreePath [root, parent, child].
                path[i] = backwardsPath.get(backwardsPath.size() - i - 1);
            }
            return new TreePath(path);
        } else return null;
    }

    /**
     * Depth-first search that returns the path from the matching child up to currentNode, or null;
     * seen stops a node that equals one already visited from being descended again, which guards
     * against shared or cyclic references.
     */
    private List<Object> searchPath(Object currentNode, Object needle, Set<Object> seen) {
        seen.add(currentNode);
        for (int i = 0, c = this.getChildCount(currentNode);i < c;i ++) {
            Object child = this.getChild(currentNode, i);
            Object childValue = child;
            if (childValue instanceof ValueNode) childValue = ((ValueNode)childValue).getValue();
            // The externalized object is unwrapped only when it is not itself the needle, so a
            // search for either the object or its inner data stops at this child.
            if (childValue != needle && (childValue instanceof AMFExternalizedObject)) childValue = ((AMFExternalizedObject)childValue).getData();
            if (childValue == needle) {
                List<Object> result = new ArrayList<Object>();
                result.add(child);
                result.add(currentNode);
                return result;
            } else if (!seen.contains(child)) {
                List<Object> path = this.searchPath(child, needle, seen);
                if (path != null) {
                    path.add(currentNode);
                    return path;
                }
            }
        }
        return null;
    }

    @Override
    protected String typeName(Object value) {
        // AMFTypedValue is checked first, so a typed value that is also a Collection reports its
        // own type instead of the empty name.
        if (value instanceof AMFTypedValue) return ((AMFTypedValue)value).getType();
        else if (value instanceof AMFStream) return "Stream";
        else if (value instanceof AMFMessage) return "Message";
        else if (value instanceof AMFBodyPart) return "Body Part";
        else if (value instanceof AMFHeaderPart) return "Header Part";
        else if (value instanceof Collection) return "";
        else return super.typeName(value);
    }

    @Override
    protected Object formatValue(Object value) {
        if (value instanceof AMFTypedObject) return ((AMFTypedObject)value).getName();
        else if ((value instanceof AMFBodyPart) ||
                (value instanceof AMFHeaderPart) ||
                (value instanceof AMFMessage) ||
                (value instanceof AMFContainer) ||
                (value instanceof AMFBlankValue)) {
            // These are shown with a blank value
            return null;
        } else if (value instanceof AMFValueWrapper) {
            // Delegate to the contents
            AMFValue amfValue = ((AMFValueWrapper)value).getValue();
            // A wrapper holding null is formatted by the superclass as the wrapper itself.
            if (amfValue != null) return this.formatValue(amfValue);
            else return super.formatValue(value);
        } else return super.formatValue(value);
    }

    @Override
    protected final Object childAt(Object parent, int index) {
        // Lazily fills the cache: the array is sized from getChildCount on first use and a slot is
        // filled only while null, so a createChild that returns null is called again on each
        // access; being final, subclasses change children through createChild and countChildren
        // instead.
        Object[] children = childCache.get(parent);
        if (children == null) {
            children = new Object[this.getChildCount(parent)];
            childCache.put(parent, children);
        }
        if (children[index] == null) children[index] = this.createChild(parent, index);
        return children[index];
    }

    /**
     * Each branch must agree with countChildren: messages have 2 children and body and header
     * parts have 3, so with a count of 3 the default cases are reached only for index 2.
     */
    protected Object createChild(Object parent, int index) {
        if (parent instanceof AMFMessage) {
            switch (index) {
                case 0: return new ValueNode("Header", ((AMFMessage)parent).getHeaders());
                case 1: return new ValueNode("Body", ((AMFMessage)parent).getBodies());
                default: return null;
            }
        } else if (parent instanceof AMFBodyPart) {
            switch (index) {
                case 0: return new BeanPropertyNode("Target", parent, "target");
                case 1: return new BeanPropertyNode("Response", parent, "response");
                default: return new BeanPropertyNode("Content", parent, "data");
            }
        } else if (parent instanceof AMFHeaderPart) {
            switch (index) {
                case 0: return new BeanPropertyNode("Name", parent, "name");
                case 1: return new BeanPropertyNode("Must Understand", parent, "mustUnderstand");
                default: return new BeanPropertyNode("Content", parent, "content");
            }
        } else if (parent instanceof AMFMixedArray) {
            // Map keys stay editable unless the parent is a typed object whose class definition is
            // not dynamic.
            boolean editableKeys = true;
            if (parent instanceof AMFExternalizedObject) {
                Object inner = ((AMFExternalizedObject)parent).getData();
                // A container inside an externalized object supplies the child at the same index,
                // matching the count that countChildren takes from it; other data becomes a single
                // unlabelled node, matching the count of 1.
                if (inner instanceof AMFContainer) return this.getChild(inner, index);
                else return new ValueNode("", inner);
            } else if ((parent instanceof AMFTypedObject) && !((AMFTypedObject)parent).getClassDefinition().isDynamic()) {
                editableKeys = false;
            }
            // Index i maps to the i-th key of getKeysInOrder, and the entry node refers back to
            // the array by that key.
            String key = (String)((AMFMixedArray)parent).getKeysInOrder().get(index);
            return new MapEntryNode(key, (AMFMixedArray)parent, editableKeys);
        } else if (parent instanceof List) {
            // Items are labelled by position, e.g. "[0]", "[1]".
            return new ListItemNode("[" + index + "]", (List)parent, index);
        } else if (parent instanceof AMFValueWrapper) {
            // Delegate to the contents
            return this.getChild(((AMFValueWrapper)parent).getValue(), index);
        }
        // Types with no case here return null, matching their count of 0.
        return null;
    }

    @Override
    protected int countChildren(Object parent) {
        if (parent instanceof AMFMessage) return 2;
        else if (parent instanceof AMFBodyPart) return 3;
        else if (parent instanceof AMFHeaderPart) return 3;
        else if (parent instanceof AMFContainer) {
            if (parent instanceof AMFExternalizedObject) {
                Object inner = ((AMFExternalizedObject)parent).getData();
                if (inner instanceof AMFContainer) return this.getChildCount(inner);
                else return 1;
            } else return ((AMFContainer)parent).size();
        } else if (parent instanceof Collection) return ((Collection)parent).size();
        else if (parent instanceof AMFValueWrapper) {
            // Delegate to the contents
            AMFValue amfValue = ((AMFValueWrapper)parent).getValue();
            // A wrapper holding null has no children.
            if (amfValue != null) return this.getChildCount(amfValue);
            else return 0;
        } else return 0;
    }
}
