package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.ValueNode;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A DOM tree as a tree table: name, type and value columns. An element's attributes come before
 * its child nodes. An element whose only child is text shows that text as its value instead of as
 * a child. ValueNodes label the value they wrap.
 */
public class XMLTreeModel extends AbstractTreeTableModel {

    public XMLTreeModel(Object root) {
        super(root);
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public String getColumnName(int column) {
        // Any column other than 0 and 1 is treated as Value.
        return column == 0 ? "Name" : (column == 1 ? "Type" : "Value");
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return column == 0 ? TreeTableModel.class : String.class;
    }

    @Override
    public Object getValueAt(Object node, int column) {
        switch (column) {
            case 0:
                return node;
            case 1:
                return describeObject(node);
            default:
                return getValue(node);
        }
    }

    private static Object unwrap(Object node) {
        // This loops because a ValueNode may wrap another ValueNode. The result can be null.
        while (node instanceof ValueNode) {
            node = ((ValueNode) node).getValue();
        }
        return node;
    }

    /**
     * The text of the type column.
     */
    protected String describeObject(Object value) {
        if (value instanceof ValueNode) {
            Object inner = unwrap(value);
            // A ValueNode wrapping null shows an empty type.
            return inner != null ? describeObject(inner) : "";
        } else if (value instanceof Node) {
            switch (((Node) value).getNodeType()) {
                case Node.ELEMENT_NODE: return "Element";
                case Node.ATTRIBUTE_NODE: return "Attribute";
                case Node.TEXT_NODE: return "Text";
                case Node.CDATA_SECTION_NODE: return "CDATA";
                case Node.COMMENT_NODE: return "Comment";
                case Node.PROCESSING_INSTRUCTION_NODE: return "Processing Instruction";
                case Node.DOCUMENT_TYPE_NODE: return "DOCTYPE";
                case Node.DOCUMENT_NODE: return "Document";
                default: return "";
            }
        }
        return "";
    }

    /**
     * The attributes listed as children of an element.
     */
    protected NamedNodeMap filterTypeAttributes(NamedNodeMap attrs) {
        // By default all attributes are kept. childAt and countChildren both go through
        // attributesOf, so whatever map is returned sets both the count and the order of the
        // attribute children.
        return attrs;
    }

    /**
     * The text of the value column.
     */
    protected Object getValue(Object node) {
        node = unwrap(node);
        if (node instanceof Element) {
            // Only an element whose sole child is text gets a value. For example, <a>hi</a> shows
            // "hi", while <a>hi<b/></a> shows nothing.
            Node text = simpleText((Element) node);
            return text != null ? text.getNodeValue() : "";
        } else if (node instanceof Node && ((Node) node).getNodeType() != Node.DOCUMENT_NODE) {
            String value = ((Node) node).getNodeValue();
            // Node types whose node value is null show an empty cell.
            return value != null ? value : "";
        }
        return "";
    }

    /**
     * The only child of an element when it is text, or null.
     */
    private static Node simpleText(Element element) {
        NodeList children = element.getChildNodes();
        // Whitespace between child elements counts as text nodes, so an element formatted across
        // several lines is not treated as simple.
        if (children.getLength() == 1) {
            short type = children.item(0).getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
                return children.item(0);
            }
        }
        return null;
    }

    private NamedNodeMap attributesOf(Node node) {
        return node instanceof Element && node.getAttributes() != null ? filterTypeAttributes(node.getAttributes()) : null;
    }

    /**
     * The children of the value a ValueNode wraps are its own.
     */
    @Override
    public final Object getChild(Object parent, int index) {
        // These are final so ValueNode unwrapping always happens first. Subclasses override
        // childAt and countChildren instead.
        return childAt(unwrap(parent), index);
    }

    @Override
    public final int getChildCount(Object parent) {
        return countChildren(unwrap(parent));
    }

    protected Object childAt(Object parent, int index) {
        // DOM nodes may be NodeLists of their own children as well, so Node is tested first.
        if (parent instanceof Node) {
            NamedNodeMap attrs = attributesOf((Node) parent);
            int attrCount = attrs != null ? attrs.getLength() : 0;
            // Attributes come first. For example, with 2 attributes and 3 children, indexes 0-1
            // are the attributes and 2-4 map to child items 0-2.
            if (index < attrCount) {
                return attrs.item(index);
            }
            // For a simple-text element, countChildren reports only the attributes, so normal
            // traversal never reaches this branch for its text child.
            return ((Node) parent).getChildNodes().item(index - attrCount);
        } else if (parent instanceof NodeList) {
            return ((NodeList) parent).item(index);
        }
        return null;
    }

    protected int countChildren(Object parent) {
        if (parent instanceof Node) {
            Node node = (Node) parent;
            if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                // Attributes are always leaves; their own text children are not shown.
                return 0;
            }
            NamedNodeMap attrs = attributesOf(node);
            int attrCount = attrs != null ? attrs.getLength() : 0;
            if (node instanceof Element && simpleText((Element) node) != null) {
                // The text is shown as the value, so only the attributes remain as children.
                return attrCount;
            }
            return attrCount + node.getChildNodes().getLength();
        } else if (parent instanceof NodeList) {
            return ((NodeList) parent).getLength();
        }
        return 0;
    }

    @Override
    public boolean isLeaf(Object node) {
        // Leaf status comes from the child count, so a simple-text element without attributes is a
        // leaf.
        return getChildCount(node) == 0;
    }
}
