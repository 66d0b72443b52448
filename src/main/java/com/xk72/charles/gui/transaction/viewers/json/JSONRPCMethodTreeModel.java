package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.lib.ValueNode;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethod;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethodList;

public class JSONRPCMethodTreeModel extends JSONTreeTableModel {
    public JSONRPCMethodTreeModel(RPCMethodList methods) {
        super(new ValueNode("Methods", methods));
    }

    @Override
    protected String typeName(Object obj) {
        if(obj instanceof RPCMethod) return "Method";
        return super.typeName(obj);
    }

    @Override
    protected Object formatValue(Object obj) {
        if(obj instanceof RPCMethod) {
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
            if(index == 0) return new ValueNode("Parameters", m.getParams());
            else if(index == 1 && m.getResult() != null) return new ValueNode("Result", m.getResult());
            else if(index >= 1 && m.getError() != null) return new ValueNode("Error", m.getError());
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
            if(m.getResult() != null && m.getError() != null) return 3;
            if(m.getResult() == null && m.getError() == null) return 1;
            return 2;
        }
        return super.countChildren(obj);
    }
}
