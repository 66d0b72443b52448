/*
 * Carries a list of tree nodes in two flavors: the JSON flavor hands over the node list itself,
 * and the string flavor renders the nodes as JSON text.
 */
package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.gui.transaction.viewers.json.JsonNode;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;

class NodeTransferable implements Transferable {

    private final List<JsonNode> nodes;

    NodeTransferable(List<JsonNode> nodes) {
        this.nodes = nodes;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
        if (JSONTransferHandler.JSON_FLAVOR.equals(dataFlavor)) {
            return true;
        } else if (DataFlavor.stringFlavor.equals(dataFlavor)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{JSONTransferHandler.JSON_FLAVOR, DataFlavor.stringFlavor};
    }

    @Override
    public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException {
        if (JSONTransferHandler.JSON_FLAVOR.equals(dataFlavor)) {
            return nodes;
        } else if (DataFlavor.stringFlavor.equals(dataFlavor)) {
            // No nodes give an empty string, and one node gives its value text alone.
            if (nodes.isEmpty()) {
                return "";
            } else if (nodes.size() == 1) {
                return nodes.get(0).getValueText();
            } else {
                // Return multiple selection as an anonymous array
                final StringBuilder anonymousArray = new StringBuilder();
                // Several nodes become a JSON array: each value text is followed by a comma, and
                // the last comma is replaced with the closing bracket. Example: texts 1 and "a"
                // build [1,"a", which becomes [1,"a"].
                anonymousArray.append('[');
                for (JsonNode node : nodes) {
                    anonymousArray.append(node.getValueText());
                    anonymousArray.append(',');
                }
                anonymousArray.setCharAt(anonymousArray.length() - 1, ']');
                return anonymousArray.toString();
            }
        } else {
            throw new UnsupportedFlavorException(dataFlavor);
        }
    }
}
