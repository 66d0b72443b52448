package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.lib.ValueNode;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethod;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethodList;

public class JSONRPCMethodTreeModel extends JSONTreeTableModel {
    public JSONRPCMethodTreeModel(RPCMethodList methods) {
        super(new ValueNode("Methods", methods));
        // The methods are not JSON, so the root stays the ValueNode over them instead of the node
        // the JSON model made for it.
        this.root = new ValueNode("Methods", methods);
    }

    @Override
    protected String typeName(Object obj) {
        if(obj instanceof RPCMethod) return "Method";
        if(obj instanceof RPCMethodList) return "";
        return super.typeName(obj);
    }

    @Override
    protected Object formatValue(Object obj) {
        if(obj instanceof RPCMethod || obj instanceof RPCMethodList) {
            return "";
        }
        return super.formatValue(obj);
    }

    @Override
    protected Object childAt(Object parent, int index) {
        if(parent instanceof RPCMethodList) {
            return ((RPCMethodList)parent).get(index);
        } else if(parent instanceof RPCMethod) {
            RPCMethod m = (RPCMethod)parent;
            // Child 0 is always Parameters. Child 1 is Result when present, otherwise Error; any
            // later index gives Error. This keeps the order consistent with countChildren.
            // The JSON values are shown through JSON nodes.
            if(index == 0) return new ValueNode("Parameters", createNode(null, -1, "Parameters", m.getRequest()));
            else if(index == 1 && m.getResponse() != null) return new ValueNode("Result", createNode(null, -1, "Result", m.getResponse()));
            else if(index >= 1 && m.getMetadata() != null) return new ValueNode("Error", createNode(null, -1, "Error", m.getMetadata()));
            return null;
        }
        return super.childAt(parent, index);
    }

    @Override
    protected int countChildren(Object obj) {
        if(obj instanceof RPCMethodList) {
            return ((RPCMethodList)obj).size();
        } else if(obj instanceof RPCMethod) {
            RPCMethod m = (RPCMethod)obj;
            // 1 child when there is neither result nor error, 2 with one of them, 3 with both.
            if(m.getResponse() != null && m.getMetadata() != null) return 3;
            if(m.getResponse() == null && m.getMetadata() == null) return 1;
            return 2;
        }
        return super.countChildren(obj);
    }

    @Override
    public boolean isLeaf(Object node) {
        if(node instanceof ValueNode || node instanceof RPCMethod) return false;
        return super.isLeaf(node);
    }
}
