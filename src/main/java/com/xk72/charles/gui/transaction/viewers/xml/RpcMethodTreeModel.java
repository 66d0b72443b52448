/*
 * Adapts a list of parsed SOAP calls into the tree model used by the XML tree table. The root node
 * wraps the whole list, and each list entry becomes a "Method" node. A method's children are a
 * "Parameters" node over its request and a "Result" or "Fault" node over its response. Any DOM
 * node below those falls through to the inherited XML handling. Type and arrayType attributes
 * supply an element's description and are filtered out of the attribute map handed back to the
 * base model, so they are not shown twice.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.transaction.viewers.lib.ValueNode;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethod;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethodList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

@SuppressWarnings("serial")
class RpcMethodTreeModel extends XMLTreeModel {

    public RpcMethodTreeModel(final RPCMethodList methods) {
        super(new ValueNode("Methods", methods));
    }

    @Override
    protected String describeObject(final Object value) {
        if (value instanceof RPCMethod) {
            return "Method";
        } else if (value instanceof Element) {
            final String type = findTypeAttribute((Node) value);
            if (type != null) {
                return type;
            }
        }
        return super.describeObject(value);
    }

    /**
     * Scans attributes from last to first and returns the value of the first type or arrayType
     * attribute it meets, so when both are present the later one in the map wins. Returns null for
     * nodes without attributes or without either name.
     */
    private String findTypeAttribute(final Node value) {
        if (value.getAttributes() != null) {
            final NamedNodeMap attrs = value.getAttributes();
            for (int i = attrs.getLength() - 1; i >= 0; i--) {
                final Attr attr = (Attr) attrs.item(i);
                final String localName = attr.getLocalName();
                if (localName.equals("type") || localName.equals("arrayType")) {
                    return attr.getNodeValue();
                }
            }
        }
        return null;
    }

    @Override
    protected NamedNodeMap filterTypeAttributes(final NamedNodeMap attrs) {
        // Builds a MutableNamedNodeMap over the given attributes and removes type and arrayType
        // from it.
        final MutableNamedNodeMap filteredAttrs = new MutableNamedNodeMap(attrs);
        for (int i = 0; i < filteredAttrs.getLength(); i++) {
            final Attr a = (Attr) filteredAttrs.item(i);
            if (a.getLocalName().equals("type") || a.getLocalName().equals("arrayType")) {
                // The post-decrement makes the next pass test index i again, so an item that moves
                // into the removed slot is not skipped.
                filteredAttrs.removeItem(i--);
            }
        }
        return filteredAttrs;
    }

    @Override
    protected Object getValue(final Object node) {
        // A method row shows an empty value column instead of the inherited rendering of the
        // RPCMethod object.
        if (node instanceof RPCMethod) {
            return "";
        } else {
            return super.getValue(node);
        }
    }

    @Override
    protected Object childAt(final Object parent, final int index) {
        if (parent instanceof RPCMethodList) {
            return ((RPCMethodList) parent).get(index);
        } else if (parent instanceof RPCMethod) {
            final RPCMethod method = (RPCMethod) parent;
            if (index == 0) {
                return new ValueNode("Parameters", method.getRequest());
            } else if (index == 1 && method.getResponse() != null) {
                Node response = (Node) method.getResponse();
                // When the response element has exactly one child and it is named Result, that
                // child is shown directly, skipping the wrapper level.
                if (response.getChildNodes().getLength() == 1
                        && "Result".equals(response.getFirstChild().getLocalName())) {
                    response = response.getFirstChild();
                    return new ValueNode("Result", response);
                } else {
                    return new ValueNode("Result", response);
                }
            } else if (index >= 1 && method.getMetadata() != null) {
                return new ValueNode("Fault", method.getMetadata());
            } else {
                return new ValueNode("Result", null);
            }
        } else {
            return super.childAt(parent, index);
        }
    }

    @Override
    protected int countChildren(final Object parent) {
        if (parent instanceof RPCMethodList) {
            return ((RPCMethodList) parent).size();
        } else if (parent instanceof RPCMethod) {
            final RPCMethod method = (RPCMethod) parent;
            if (method.getResponse() != null && method.getMetadata() != null) {
                return 3;
            } else {
                if (method.getResponse() != null || method.getMetadata() != null) {
                    return 2;
                } else {
                    return 2;
                }
            }
        } else {
            return super.countChildren(parent);
        }
    }

}
