package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.OneofDescriptor;
import com.xk72.protobuf.MessageType;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree node for a repeated protobuf field, holding one child per element and keeping the tree
 * model in step with each change. addChild, insertChild and setChild each notify the parent
 * message, report the field as changed and fire a model event. Inserts and removals then relabel
 * later children with getChildName, because labels follow positions. Subclasses give each label
 * and turn each child into its element value for getValues.
 */
public abstract class RepeatedValueNode extends AbstractProtobufNode implements ParentNode, FieldNode {
    private final MessageType schema;
    private final ProtocolMessageNode parent;
    private final FieldDescriptor field;
    private final List<TreeNode> children;
    final ProtobufTreeModel owner;

    /**
     * Children are supplied through the add, insert and set methods, not through createChildren.
     */
    public RepeatedValueNode(ProtobufTreeModel owner, MessageType schema, ProtocolMessageNode parent, FieldDescriptor field, String name) {
        super(owner, parent, name);
        this.owner = owner;
        
        this.schema = schema;
        this.parent = parent;
        this.field = field;
        
        this.children = new ArrayList<>(4);
    }

    public MessageType getSchema() {
        return this.schema;
    }

    @Override
    public String getValueText() {
        return null;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public int getChildCount() {
        return this.children.size();
    }

    @Override
    public TreeNode getChild(int i) {
        return this.children.get(i);
    }

    public int indexOfChild(TreeNode node) {
        return this.children.indexOf(node);
    }

    @Override
    public void activate() {
        expand();
    }

    @Override
    public void expand() {
        // Clears every child, then notifies the parent that content changed and that the field was
        // removed. It fires a single removal event listing every old index 0..n-1; an empty list
        // does nothing.
        if (!this.children.isEmpty()) {
            Object[] oldChildren = this.children.toArray();
            int[] childIndices = new int[oldChildren.length];
            for (int i = 0; i < childIndices.length; i++) {
                childIndices[i] = i;
            }

            this.children.clear();

            notifyChanged();
            if (this.parent != null) {
                this.parent.onFieldRemoved(this.field);
            }
            owner.fireNodesRemoved(this, getPath(), childIndices, oldChildren);
        }
    }

    protected void addChild(TreeNode child) {
        insertChild(children.size(), child);
    }

    /**
     * Adds at the end without notifications or model events, unlike addChild.
     */
    protected void appendChild(TreeNode child) {
        this.children.add(child);
    }

    protected void insertChild(int index, TreeNode child) {
        this.children.add(index, child);

        notifyChanged();
        onFieldChanged(field);
        
        // Only the inserted index is reported. Children after it shift by one, so their labels are
        // rewritten next; inserting at 1 among three children relabels those now at 2 and 3.
        owner.fireNodesInserted(this, getPath(), 
                new int[]{index}, new Object[]{child});
        reindexFrom(index + 1);
    }

    protected void setChild(int index, TreeNode child) {
        this.children.set(index, child);

        notifyChanged();
        onFieldChanged(field);
        
        // Positions do not change on replacement, so no relabelling is needed.
        owner.fireNodesChanged(this, getPath(), 
                new int[]{index}, new Object[]{child});
    }

    protected void removeChild(TreeNode child) {
        int index;
        // Throws when the node is not a child, so a stale reference fails at once and does not
        // leave the tree in an unknown state.
        if ((index = this.children.indexOf(child)) >= 0) {
            this.children.remove(index);
            notifyChanged();
            owner.fireNodesRemoved(this, getPath(), 
                    new int[]{index}, new Object[]{child});
            reindexFrom(index);
        } else {
            throw new IllegalStateException("Attempted to remove child that did not belong this node");
        }
    }

    private void reindexFrom(int start) {
        if (start < this.children.size()) {
            for (int i = start; i < this.children.size(); i++) {
                TreeNode node = this.children.get(i);
                node.setLabel(getChildName(i));
            }
        }
    }
    
    protected abstract String getChildName(int index);

    @Override
    public void notifyChanged() {
        this.parent.notifyChanged();
    }

    @Override
    public void onFieldChanged(FieldDescriptor descriptor) {
        this.parent.onFieldChanged(descriptor);
    }

    /**
     * A removal reported from below does not travel further up from this node.
     */
    @Override
    public void onFieldRemoved(FieldDescriptor descriptor) {
        // nothing
    }
    
    @Override
    public void onOneofChanged(OneofDescriptor oneOf, FieldDescriptor descriptor) {
        this.parent.onOneofChanged(oneOf, descriptor);
    }

    @Override
    public boolean isPresent() {
        // A repeated field node counts as present even when it has no elements.
        return true;
    }

    @Override
    public FieldDescriptor getFieldDescriptor() {
        return this.field;
    }

    public List<?> getValues() {
        // Element values come out in child order, each through the subclass's getChildValue.
        List<Object> list = new ArrayList<>(getChildCount());
        for (TreeNode child : children) {
            list.add(getChildValue(child));
        }
        return list;
    }
    
    protected abstract Object getChildValue(TreeNode node);

    @Override
    protected TreeNode[] createChildren() {
        // Children are managed by the methods above, so this way of building them is never
        // supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getValue() {
        return getValues();
    }

}
