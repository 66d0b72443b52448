/*
 * Shows a list of remote method calls as a tree on top of the general AMF tree model. The root is
 * a "Methods" node over the list, and each list element is a call labelled "Method" whose value is
 * its method name. Each call has two children: its parameters and its result. Any other value
 * falls through to the superclass for labels, values and children.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFContainer;
import com.xk72.amf.rpc.AMFMethodCall;
import com.xk72.amf.rpc.AMFRPC;
import com.xk72.charles.gui.transaction.viewers.lib.ValueNode;

class AMFMethodTreeModel extends AMFTreeModel {
    public AMFMethodTreeModel(AMFRPC.AMFMethodList methods) {
        super(new ValueNode("Methods", methods));
    }

    @Override
    protected String typeName(Object value) {
        if (value instanceof AMFMethodCall) return "Method";
        else return super.typeName(value);
    }

    @Override
    protected Object formatValue(Object value) {
        if (value instanceof AMFMethodCall) return ((AMFMethodCall)value).getMethodName();
        else return super.formatValue(value);
    }

    @Override
    protected Object createChild(Object parent, int index) {
        // For a method list, child index i is simply the i-th call, so the list's size from
        // countChildren bounds the indexes asked for.
        if (parent instanceof AMFRPC.AMFMethodList) return ((AMFRPC.AMFMethodList)parent).get(index);
        else if (parent instanceof AMFMethodCall) {
            switch (index) {
                case 0: return new ValueNode("Parameters", ((AMFMethodCall)parent).getParameters());
                // Index 1 is the result: a container result uses the four-argument ValueNode
                // constructor with an empty string and null, while any other result gets a plain
                // "Result" node.
                case 1:
                    Object content = ((AMFMethodCall)parent).getResult();
                    if (content instanceof AMFContainer) {
                        // Container results get the plural label
                        return new ValueNode("Results", content, "", null);
                    } else {
                        return new ValueNode("Result", content);
                    }
            }
        }

        // Reached for every parent other than a list or call, and also for a call index outside 0
        // and 1.
        return super.createChild(parent, index);
    }

    @Override
    protected int countChildren(Object parent) {
        if (parent instanceof AMFRPC.AMFMethodList) return ((AMFRPC.AMFMethodList)parent).size();
        else if (parent instanceof AMFMethodCall) return 2;
        else return super.countChildren(parent);
    }
}
