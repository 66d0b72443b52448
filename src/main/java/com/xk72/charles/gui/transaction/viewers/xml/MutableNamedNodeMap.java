/*
 * Copies the nodes of a NamedNodeMap into its own list at construction. Later lookups,
 * replacements and removals use only that list, so the source map and its document are not
 * changed. Names match either by node name or by namespace and local name, and the first match in
 * list order wins.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A copy of a NamedNodeMap that can be changed without changing the document.
 */
class MutableNamedNodeMap implements NamedNodeMap {
    private final List<Node> nodes = new ArrayList<Node>();

    MutableNamedNodeMap(NamedNodeMap map) {
        for (int i = 0; i < map.getLength(); i++) {
            nodes.add(map.item(i));
        }
    }

    public void removeItem(int index) {
        nodes.remove(index);
    }

    public int getLength() {
        return nodes.size();
    }

    public Node item(int index) {
        // An out-of-range index gives null instead of throwing.
        return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
    }

    public Node getNamedItem(String name) {
        for (Node node : nodes) {
            if (name.equals(node.getNodeName())) {
                return node;
            }
        }
        return null;
    }

    public Node getNamedItemNS(String namespaceURI, String localName) {
        for (Node node : nodes) {
            if (localName.equals(node.getLocalName())
                    && (namespaceURI == null ? node.getNamespaceURI() == null : namespaceURI.equals(node.getNamespaceURI()))) {
                return node;
            }
        }
        return null;
    }

    public Node setNamedItem(Node arg) throws DOMException {
        Node old = getNamedItem(arg.getNodeName());
        return replace(old, arg);
    }

    public Node setNamedItemNS(Node arg) throws DOMException {
        Node old = getNamedItemNS(arg.getNamespaceURI(), arg.getLocalName());
        return replace(old, arg);
    }

    private Node replace(Node old, Node arg) {
        if (old != null) {
            // A match is replaced in its own slot, which keeps the order; a new name is appended
            // at the end. The replaced node is returned, or null if there was none.
            nodes.set(nodes.indexOf(old), arg);
        } else {
            nodes.add(arg);
        }
        return old;
    }

    public Node removeNamedItem(String name) throws DOMException {
        return remove(getNamedItem(name));
    }

    public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
        return remove(getNamedItemNS(namespaceURI, localName));
    }

    private Node remove(Node node) {
        if (node == null) {
            // Removing a name that is not present throws NOT_FOUND_ERR.
            throw new DOMException(DOMException.NOT_FOUND_ERR, "No such attribute");
        }
        nodes.remove(node);
        return node;
    }
}
