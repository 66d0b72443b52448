/*
 * Builds the right-click menu for the JSON editor tree table each time it opens, from the node
 * under the mouse. prepare locates the clicked row's node and its parent. When the click missed a
 * row or came from another component, it falls back to the root with no node. It then adds add,
 * insert, move, convert or delete entries depending on the parent's kind. Each entry is an
 * anonymous JSONEditorAction whose doAction calls a node method on the captured node, or for
 * conversions replaces the model's root. addNodeMenu builds the add submenus, and the two factory
 * methods supply the new containers.
 */
package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.json.JSONArrayNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.json.JsonNode;
import com.xk72.charles.gui.transaction.viewers.json.JsonObjectNode;
import com.xk72.charles.gui.transaction.viewers.json.JsonPrimitiveNode;
import com.xk72.charles.model.Transaction;
import com.xk72.json.OrderedJsonObject;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenu;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONEditorPopupMenu extends TransactionViewerPopupMenu
{
  /**
   * The tree table whose tree model supplies the root and whose table model is cast to
   * EditableJSONTreeTableModel when a conversion replaces the root.
   */
  final JTreeTable table;

  public JSONEditorPopupMenu(Transaction transaction, JTreeTable table)
  {
    super(transaction);
    this.table = table;
  }

  @Override
  protected void prepare(MouseEvent e)
  {
    Component component = (Component)e.getSource();
    JsonNode clickedNode = null;
    // Defaults to the root with no clicked node, which is the state kept when the event came from
    // another component or hit no row.
    JsonNode clickedNodesParent = (JsonNode)table.getTree().getModel().getRoot();
    if (component == table)
    {
      Point p = e.getPoint();
      int row = table.rowAtPoint(p);
      if (row >= 0)
      {
        // Column 0 of the tree table yields the row's JsonNode itself.
        clickedNode = (JsonNode)table.getValueAt(row, 0);
        clickedNodesParent = clickedNode.getParent();
      }
    }
    // Final copies let the anonymous actions below capture the clicked node and its parent.
    final JsonNode node = clickedNode;
    final JsonNode parent = clickedNodesParent;
    // True when the click missed every row, or hit a direct child of the root. For example, a
    // click below the last row gives row -1, so only the root's add menu can appear.
    if (clickedNodesParent == table.getTree().getModel().getRoot())
    {
      addNodeMenu("Add Top-Level", (JsonNode)table.getTree().getModel().getRoot());
    }
    // With a null node, or a node that is neither array nor object, addNodeMenu adds nothing.
    addNodeMenu("Add", clickedNode);
    // Insertion needs a sibling position, so it is offered only for a clicked child of an array or
    // object.
    if (node != null && (clickedNodesParent instanceof JSONArrayNode || clickedNodesParent instanceof JsonObjectNode))
    {
      JMenu menu = new JMenu("Insert Before");
      menu.add(new JSONEditorAction("New Primitive")
      {
        @Override
        public void doAction(ActionEvent e)
        {
          node.insertBefore(JSONObject.NULL);
        }
      });
      menu.add(new JSONEditorAction("New Object")
      {
        @Override
        public void doAction(ActionEvent e)
        {
          node.insertBefore(newJSONObject());
        }
      });
      menu.add(new JSONEditorAction("New Array")
      {
        @Override
        public void doAction(ActionEvent e)
        {
          node.insertBefore(newJSONArray());
        }
      });
      add(menu);
      menu = new JMenu("Insert After");
      menu.add(new JSONEditorAction("New Primitive")
      {
        @Override
        public void doAction(ActionEvent e)
        {
          node.insertAfter(JSONObject.NULL);
        }
      });
      menu.add(new JSONEditorAction("New Object")
      {
        @Override
        public void doAction(ActionEvent e)
        {
          node.insertAfter(newJSONObject());
        }
      });
      menu.add(new JSONEditorAction("New Array")
      {
        @Override
        public void doAction(ActionEvent e)
        {
          node.insertAfter(newJSONArray());
        }
      });
      add(menu);
    }
    if (clickedNode != null && clickedNodesParent instanceof JSONArrayNode)
    {
      // The first element, at index 0, cannot move up.
      if (clickedNode.getIndex() != 0)
      {
        add(new JSONEditorAction("Move Up")
        {
          @Override
          public void doAction(ActionEvent e)
          {
            node.moveUp();
          }
        });
      }
      // Excludes the last element: in a three-element array, index 2 gives 2 + 1 == 3, so Move
      // Down is omitted.
      if (clickedNode.getIndex() + 1 != clickedNodesParent.getChildCount())
      {
        add(new JSONEditorAction("Move Down")
        {
          @Override
          public void doAction(ActionEvent e)
          {
            node.moveDown();
          }
        });
      }
    }
    // A primitive parent gets conversion entries in place of Delete. Each conversion wraps the
    // primitive's value in a new container that becomes the model's root.
    if (clickedNodesParent instanceof JsonPrimitiveNode)
    {
      add(new JSONEditorAction("Convert to Object")
      {
        @Override
        public void doAction(ActionEvent e)
        {
          Object value = ((JsonPrimitiveNode)parent).getValue();
          JSONObject object = newJSONObject();
          // The new object starts empty, so its single key comes from uniqueName over no existing
          // keys.
          object.put(JSONTreeTableModel.uniqueName(null, object.keys()), value);
          ((EditableJSONTreeTableModel)table.getTreeTableModel()).setRoot(object);
        }
      });
      add(new JSONEditorAction("Convert to Array")
      {
        @Override
        public void doAction(ActionEvent e)
        {
          Object value = ((JsonPrimitiveNode)parent).getValue();
          JSONArray array = newJSONArray();
          // The primitive's value becomes element 0 of the new array.
          array.put(0, value);
          ((EditableJSONTreeTableModel)table.getTreeTableModel()).setRoot(array);
        }
      });
    }
    else if (node != null)
    {
      add(new JSONEditorAction("Delete")
      {
        @Override
        public void doAction(ActionEvent e)
        {
          node.removeFromParent();
        }
      });
    }
  }

  /**
   * Adds a submenu labelled with type plus "Element" for arrays or "Property" for objects. Its
   * entries append to the array or add a property through putValue with a null name.
   * JSONObject.NULL serves as the initial primitive value.
   */
  private void addNodeMenu(String type, JsonNode node)
  {
    if (node instanceof JSONArrayNode)
    {
      JMenu menu = new JMenu(type + " Element");
      menu.add(new JSONEditorAction("New Primitive")
      {
        @Override
        public void doAction(ActionEvent e)
        {
          ((JSONArrayNode)node).append(JSONObject.NULL);
        }
      });
      menu.add(new JSONEditorAction("New Object")
      {
        @Override
        public void doAction(ActionEvent e)
        {
          ((JSONArrayNode)node).append(newJSONObject());
        }
      });
      menu.add(new JSONEditorAction("New Array")
      {
        @Override
        public void doAction(ActionEvent e)
        {
          ((JSONArrayNode)node).append(newJSONArray());
        }
      });
      add(menu);
    }
    else if (node instanceof JsonObjectNode)
    {
      JMenu menu = new JMenu(type + " Property");
      menu.add(new JSONEditorAction("New Primitive")
      {
        @Override
        public void doAction(ActionEvent e)
        {
          ((JsonObjectNode)node).putValue(null, JSONObject.NULL);
        }
      });
      menu.add(new JSONEditorAction("New Object")
      {
        @Override
        public void doAction(ActionEvent e)
        {
          ((JsonObjectNode)node).putValue(null, newJSONObject());
        }
      });
      menu.add(new JSONEditorAction("New Array")
      {
        @Override
        public void doAction(ActionEvent e)
        {
          ((JsonObjectNode)node).putValue(null, newJSONArray());
        }
      });
      add(menu);
    }
  }

  /**
   * Shared by every New Object entry, so all menus create OrderedJsonObject instances.
   */
  final JSONObject newJSONObject()
  {
    return new OrderedJsonObject();
  }

  final JSONArray newJSONArray()
  {
    return new JSONArray();
  }
}
