/*
 * Tree table model for editing a protobuf message, built on the shared tree model with false as
 * its second argument. isCellEditable and setValueAt agree on the rule: any scalar value is
 * editable in column 2, and keys of map entries, scalar or message, in column 0. A key edit is
 * parsed against the map's key field before the label changes. Any failure is reported through the
 * application context's error method rather than thrown to the table.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.protobuf.DescriptorResult;
import com.xk72.charles.gui.transaction.viewers.protobuf.FieldNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.FieldValues;
import com.xk72.charles.gui.transaction.viewers.protobuf.MapFieldNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTreeModel;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtocolMessageNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ScalarNode;

public class ProtocolBuffersTreeTableModel extends ProtobufTreeModel
{
  public ProtocolBuffersTreeTableModel(DescriptorResult descResult)
  {
    super(descResult, false);
  }

  @Override
  public boolean isCellEditable(Object node, int column)
  {
    // Column 2 is editable for every scalar, whether or not it sits in a map.
    if ((node instanceof ScalarNode) && (column == 2))
       return true;

    // column 0 holds the key of a map entry
    if ((node instanceof ScalarNode) && (((ScalarNode) node).isMapEntry()) && (column == 0))
       return true;

    if ((node instanceof ProtocolMessageNode) && (((ProtocolMessageNode) node).isInMap()) && (column == 0))
       return true;

    return false;
  }

  @Override
  public void setValueAt(Object value, Object node, int column)
  {
    if (node instanceof ScalarNode)
    {
      if (column == 0)
      {
        try
        {
          // The cast relies on isCellEditable allowing column 0 only for map entries. Parsing runs
          // first, so an invalid key throws before setLabel and leaves the label as it was. The
          // parent is then refreshed and updated with the node's path.
          MapFieldNode parent = (MapFieldNode) ((ScalarNode) node).getParent();
          FieldValues.parse(parent.getKeyField(), (String) value);
          ((ScalarNode) node).setLabel((String) value);
          parent.refresh();
          parent.update(((ScalarNode) node).getPath());
        }
        catch (Exception ex)
        {
          CharlesContext.getInstance().error("An error occurred updating the key value: " + ex.getMessage());
        }
      }

      // Errors from setValue are caught and reported the same way.
      if (column == 2)
      {
        try
        {
          ((ScalarNode) node).setValue((String) value);
        }
        catch (Exception ex)
        {
          CharlesContext.getInstance().error("An error occurred updating the value: " + ex.getMessage());
        }
      }
    }

    // Message keys in a map follow the same parse, relabel, refresh and update order as scalar
    // keys.
    if ((node instanceof ProtocolMessageNode) && (column == 0))
    {
      try
      {
        MapFieldNode parent = (MapFieldNode) ((ProtocolMessageNode) node).getParent();
        FieldValues.parse(parent.getKeyField(), (String) value);
        ((ProtocolMessageNode) node).setLabel((String) value);
        parent.refresh();
        parent.update(((ProtocolMessageNode) node).getPath());
      }
      catch (Exception ex)
      {
        CharlesContext.getInstance().error("An error occurred updating the key value: " + ex.getMessage());
      }
    }
  }

  /**
   * Returns the value held by the root node. If the root is not a FieldNode, it throws
   * IllegalStateException.
   */
  public Object getRootContent()
  {
    Object root = getRoot();
    if (root instanceof FieldNode)
    {
      return ((FieldNode) root).getValue();
    }
    else
      throw new IllegalStateException("Root node must be a ContentNode");
  }
}
