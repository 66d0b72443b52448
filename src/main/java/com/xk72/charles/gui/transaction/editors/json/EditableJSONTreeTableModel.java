/*
 * Tree table model for the JSON editor that lets a user rename object keys in column 0 and replace
 * values in column 2, writing each edit back into the underlying JSON data and refreshing the
 * tree. isCellEditable decides which cells accept input. setValueAt then trims the text, updates
 * the parent's backing object, array or primitive, and fires a node-changed event for that single
 * child. Failures are logged and reported through CharlesContext instead of being thrown to the
 * table.
 */
package com.xk72.charles.gui.transaction.editors.json;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.json.JSONArrayNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.json.JsonNode;
import com.xk72.charles.gui.transaction.viewers.json.JsonObjectNode;
import com.xk72.charles.gui.transaction.viewers.json.JsonPrimitiveNode;
import com.xk72.charles.gui.transaction.viewers.json.JsonValueNode;
import com.xk72.json.JSONUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EditableJSONTreeTableModel extends JSONTreeTableModel
{
  private static final Logger logger = Logger.getLogger(EditableJSONTreeTableModel.class.getName());

  public EditableJSONTreeTableModel(Object data)
  {
    super(data);
  }

  @Override
  public boolean isCellEditable(Object jsonNode, int columnIndex)
  {
    // Column 0 holds the name, and only children of an object node have a key that can be renamed,
    // so array elements and nodes without an object parent stay read-only there.
    if (columnIndex == 0)
    {
      JsonNode node = (JsonNode)jsonNode;
      return (node.getParent() instanceof JsonObjectNode);
    }
    // Column 2 holds the value and accepts edits only on value nodes; any other column is never
    // editable.
    if (columnIndex == 2)
    {
      return (jsonNode instanceof JsonValueNode);
    }
    return false;
  }

  @Override
  public void setValueAt(Object value, Object jsonNode, int columnIndex)
  {
    // The cast expects the editor to supply text. Trimming turns " a " into the key "a" and keeps
    // surrounding spaces away from JSONUtils.parseValue.
    String newValue = ((String)value).trim();

    if (columnIndex == 0)
    {
      try
      {
        // make sure new value isn't empty
        if ("".equals(newValue))
        {
          throw new IllegalArgumentException("Key values must not be empty");
        }
        JsonNode nodeToRename = (JsonNode)jsonNode;
        JsonNode nodeToRenamesParent = nodeToRename.getParent();
        int nodeToRenameIndex = nodeToRename.getIndex();
        if (!(nodeToRenamesParent instanceof JsonObjectNode))
        {
          throw new Exception("A parent node must be an ObjectNode");
        }
        // Renaming to the current key skips the data change, but the change event below still
        // fires.
        if (!nodeToRename.getName().equals(newValue))
        {
          ((JsonObjectNode)nodeToRenamesParent).getJsonObject().renameKey(nodeToRename.getName(), newValue);
          nodeToRename.setName(newValue);
        }
        fireNodesChanged(nodeToRenamesParent, nodeToRenamesParent.getChildren(), new int[]{ nodeToRenameIndex }, new JsonNode[]{ nodeToRename });
      }
      catch (Exception ex)
      {
        logger.log(Level.WARNING, ex.toString(), ex);
        CharlesContext.getInstance().error("An error occurred changing the name: " + ex.getMessage());
      }
    }
    if (jsonNode instanceof JsonValueNode && columnIndex == 2)
    {
      try
      {
        // Parsing comes before any write, so if parseValue throws, the backing data is left as it
        // was.
        Object parsedValue = JSONUtils.parseValue(newValue);
        JsonValueNode nodeToUpdate = (JsonValueNode)jsonNode;
        JsonNode nodeToUpdatesParent = nodeToUpdate.getParent();
        int nodeToUpdateIndex = nodeToUpdate.getIndex();
        // The parsed value is written through the parent's own container: by key at the same
        // position for an object, by index for an array, or as the whole value for a primitive
        // holder.
        if (nodeToUpdatesParent instanceof JsonObjectNode)
        {
          ((JsonObjectNode)nodeToUpdatesParent).getJsonObject().putOrdered(nodeToUpdate.toString(), nodeToUpdateIndex, parsedValue);
        }
        else if (nodeToUpdatesParent instanceof JSONArrayNode)
        {
          ((JSONArrayNode)nodeToUpdatesParent).getArray().put(nodeToUpdateIndex, parsedValue);
        }
        else if (nodeToUpdatesParent instanceof JsonPrimitiveNode)
        {
          ((JsonPrimitiveNode)nodeToUpdatesParent).setValue(parsedValue);
        }
        else
        {
          throw new Exception("A parent node must be either an ObjectNode or ArrayNode");
        }
        // Clearing and re-fetching the child at the same index lets the event report the node
        // obtained after the write rather than the one that existed before it.
        nodeToUpdatesParent.clearChild(nodeToUpdateIndex);
        JsonNode updatedNode = nodeToUpdatesParent.getChild(nodeToUpdateIndex);
        fireNodesChanged(nodeToUpdatesParent, nodeToUpdatesParent.getChildren(), new int[]{ nodeToUpdateIndex }, new JsonNode[]{ updatedNode });
      }
      catch (Exception ex)
      {
        logger.log(Level.WARNING, ex.toString(), ex);
        CharlesContext.getInstance().error("An error occurred updating the value: " + ex.getMessage());
      }
    }
  }
}
