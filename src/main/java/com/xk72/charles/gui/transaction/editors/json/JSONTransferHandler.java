/*
 * Drag-and-drop and clipboard support for the JSON tree table. Exports wrap the selected nodes in
 * a NodeTransferable. Imports resolve an InsertPosition with getDropTarget, rebuild each node from
 * its value text and insert it into the target object or array at consecutive indexes. A MOVE is
 * refused when the target is a dragged node or lies beneath one, and once a MOVE export finishes
 * the source nodes are removed from their parents.
 */
package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.json.JSONArrayNode;
import com.xk72.charles.gui.transaction.viewers.json.JsonNode;
import com.xk72.charles.gui.transaction.viewers.json.JsonObjectNode;
import com.xk72.json.JSONUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.json.JSONException;

public class JSONTransferHandler extends TransferHandler {

    private static final Logger LOGGER = Logger.getLogger(JSONTransferHandler.class.getName());

    /**
     * Local-object flavor whose transfer data is the List of selected JsonNode instances.
     */
    static final DataFlavor JSON_FLAVOR = new DataFlavor(JsonNode.class, "JSON");

    @Override
    public boolean canImport(TransferSupport support) {
        try {
            if (support.isDataFlavorSupported(JSON_FLAVOR)) {

                InsertPosition target = null;
                // Only drops are checked against a target here; a paste is accepted once the
                // flavor matches.
                if (support.isDrop()) {
                    target = getDropTarget(support);

                    // A target that is neither an object node nor an array node cannot take
                    // children.
                    if (!(target.getNode() instanceof JsonObjectNode) && !(target.getNode() instanceof JSONArrayNode)) {
                        return false;
                    }

                    // Walks from the target up through its parents, and meeting a dragged node
                    // means dropping it into itself or its own subtree. Example: dragging object A
                    // onto its child b reaches A on the first parent step, so the drop is refused.
                    if (support.getDropAction() == MOVE) {
                        @SuppressWarnings("unchecked") final List<JsonNode> droppedNodes = (List<JsonNode>) support.getTransferable().getTransferData(JSON_FLAVOR);
                        for (final JsonNode droppedNode : droppedNodes) {
                            JsonNode node = target.getNode();
                            while (node != null) {
                                if (node == droppedNode) {
                                    return false; // Don't allow a node to be dropped into itself or one of its descendants
                                }
                                node = node.getParent();
                            }
                        }
                    }

                }

                return true;
            } else {
                return false;
            }
        } catch (UnsupportedFlavorException ex) {
            LOGGER.log(Level.WARNING, "Error importing JSON data", ex);
            return false;
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Error importing JSON data", ex);
            return false;
        }
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        final List<JsonNode> selectedNodes = getSelectedNodes(c);
        return new NodeTransferable(selectedNodes);
    }

    private List<JsonNode> getSelectedNodes(JComponent c) {
        final JTreeTable treeTable = (JTreeTable) c;

        final List<JsonNode> selectedNodes = new ArrayList<JsonNode>();
        final TreePath[] pathsForSelectedNodes = treeTable.getTree().getSelectionPaths();
        // getSelectionPaths returns null when nothing is selected, which leaves the list empty.
        if (pathsForSelectedNodes != null) {
            for (final TreePath treePath : pathsForSelectedNodes) {
                selectedNodes.add((JsonNode) treePath.getLastPathComponent());
            }
        }
        return selectedNodes;
    }

    @Override
    protected void exportDone(JComponent c, Transferable data, int action) {
        // Removes the dragged nodes from their source parents once a move ends; the importing side
        // inserts values rebuilt from their text, so this completes the move.
        if (action == MOVE) {
            try {
                @SuppressWarnings("unchecked") List<JsonNode> nodes = (List<JsonNode>) data.getTransferData(JSON_FLAVOR);
                for (JsonNode node : nodes) {
                    node.removeFromParent();
                }
            } catch (UnsupportedFlavorException ex) {
                LOGGER.log(Level.WARNING, "Error exporting JSON data", ex);
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Error exporting JSON data", ex);
            }
        }
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Allows both copying and moving out of the table.
        return COPY_OR_MOVE;
    }

    @Override
    public boolean importData(TransferSupport support) {

        try {
            if (support.isDataFlavorSupported(JSON_FLAVOR)) {

                @SuppressWarnings("unchecked")
                final List<JsonNode> transferData = (List<JsonNode>) support.getTransferable().getTransferData(JSON_FLAVOR);

                // With nothing to insert, success is reported without resolving a target.
                if (transferData.isEmpty()) {
                    return true;
                }

                final InsertPosition target = getDropTarget(support);

                if (!(target.getNode() instanceof JsonObjectNode) && !(target.getNode() instanceof JSONArrayNode)) {
                    return false;
                }

                // The same ancestor walk as in canImport, applied again at insert time.
                if (support.isDrop() && support.getDropAction() == MOVE) {
                    for (final JsonNode droppedNode : transferData) {
                        JsonNode node = target.getNode();
                        while (node != null) {
                            if (node == droppedNode) {
                                return false; // Don't allow a node to be dropped into itself or one of its descendants
                            }
                            node = node.getParent();
                        }
                    }
                }

                // Consecutive indexes keep the transferred order: three nodes at index 2 land at
                // 2, 3 and 4. A node whose text fails to parse is logged and skipped without
                // advancing the index.
                int insertIndex = target.getIndex();
                for (final JsonNode node : transferData) {
                    try {
                        // The inserted child is built from the node's value text, not from the
                        // dragged node object.
                        final Object child = JSONUtils.parseValue(node.getValueText());
                        // Array targets take the value alone; object targets insert it under the
                        // source node's name.
                        if (target.getNode() instanceof JSONArrayNode) {
                            ((JSONArrayNode) target.getNode()).insert(insertIndex++, child);
                        } else if (target.getNode() instanceof JsonObjectNode) {
                            if (target.getNode().getChild(node.getIndex()) == node) {
                                ((JsonObjectNode) target.getNode()).insertValue(node.getName(), insertIndex++, child);
                            } else {
                                ((JsonObjectNode) target.getNode()).insertValue(node.getName(), insertIndex++, child);
                            }
                        }
                    } catch (JSONException ex) {
                        LOGGER.log(Level.WARNING, "Error inserting content: " + node.getValueText(), ex);
                    }
                }

                return true;
            } else {
                return false;
            }
        } catch (UnsupportedFlavorException ex) {
            LOGGER.log(Level.WARNING, "Error importing JSON data", ex);
            return false;
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Error importing JSON data", ex);
            return false;
        }
    }

    /**
     * Resolves where imported nodes go. Drops use the table's drop location and pastes use the
     * selected row. Values are appended to the root when no row applies.
     */
    private InsertPosition getDropTarget(TransferSupport support) {
        final JTreeTable component = (JTreeTable) support.getComponent();

        JsonNode targetNode;
        int targetIndex;

        if (support.isDrop()) {
            final JTable.DropLocation dropLocation = (JTable.DropLocation) support.getDropLocation();
            if (dropLocation.getRow() < 0) {
                // Dropped outside any row: append to the root
                targetNode = (JsonNode) component.getTree().getModel().getRoot();
                targetIndex = targetNode.getChildCount();
            } else if (dropLocation.isInsertRow()) {
                final int dropRow = component.rowAtPoint(dropLocation.getDropPoint());
                // With the pointer over the row after the gap, the value goes before that row's
                // node; with the pointer over the row above, it goes after that node in the node's
                // own parent. Example: the pointer in the lower half of row 3 gives getRow 4 and
                // rowAtPoint 3, so the value lands right after row 3's node, even when row 4
                // belongs to a different parent.
                if (dropRow == dropLocation.getRow()) {
                    final JsonNode suppliedTarget = (JsonNode) component.getTree().getPathForRow(dropLocation.getRow()).getLastPathComponent();
                    targetNode = suppliedTarget.getParent();
                    targetIndex = suppliedTarget.getIndex();
                } else {
                    final JsonNode suppliedTarget = (JsonNode) component.getTree().getPathForRow(dropRow).getLastPathComponent();
                    targetNode = suppliedTarget.getParent();
                    targetIndex = suppliedTarget.getIndex() + 1;
                }
            } else {
                // A drop onto a row appends the value as the last child of that row's node.
                targetNode = (JsonNode) component.getTree().getPathForRow(dropLocation.getRow()).getLastPathComponent();
                targetIndex = targetNode.getChildCount();
            }
        } else {
            final int copyLocationRow = component.getSelectedRow();
            if (copyLocationRow < 0) {
                // Nothing selected: append to the root
                targetNode = (JsonNode) component.getTree().getModel().getRoot();
                targetIndex = targetNode.getChildCount();
            } else {
                // A paste goes right after the selected node, in that node's parent.
                final JsonNode suppliedTarget = (JsonNode) component.getTree().getPathForRow(copyLocationRow).getLastPathComponent();
                targetNode = suppliedTarget.getParent();
                targetIndex = suppliedTarget.getIndex() + 1;
            }
        }
        return new InsertPosition(targetNode, targetIndex);
    }
}
