/*
 * Leaf node that shows a fixed display name and value text. Its label and value come from the
 * constructor and do not change.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

public class ValueNode extends AbstractProtobufNode {
    private final String displayName;
    private final String value;

    public ValueNode(ProtobufTreeModel owner, TreeNode parent, String name, String displayName, String value) {
        super(owner, parent, name);
        
        this.displayName = displayName;
        this.value = value;
    }

    @Override
    public String getName() {
        // The display name is shown, not the name passed to the superclass.
        return this.displayName;
    }

    @Override
    public String getSummary() {
        // Summary and value text are the same string.
        return this.value;
    }

    @Override
    public String getValueText() {
        return this.value;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    protected TreeNode[] createChildren() {
        return ProtobufTreeModel.EMPTY_NODES;
    }

    /**
     * A leaf has nothing to expand, so activating it does nothing.
     */
    @Override
    public void activate() {
        // no children
    }

}
