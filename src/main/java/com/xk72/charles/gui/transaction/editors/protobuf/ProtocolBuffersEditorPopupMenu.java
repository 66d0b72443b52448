/*
 * Builds a context menu for the protobuf tree table editor from the node under the mouse. prepare
 * finds that node with nodeAt and adds actions suited to its kind: repeated field, map field,
 * message, scalar or unknown field set. A node gets items only from the first of these branches it
 * matches. Each action keeps a reference to the node found at prepare time and calls into it only
 * when chosen. The superclass prepare is called last, for every event.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.protobuf.MapFieldNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtocolMessageNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.RepeatedFieldNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ScalarNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.TreeNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.UnknownFieldSetNode;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

public class ProtocolBuffersEditorPopupMenu extends TransactionViewerPopupMenu
{
  public ProtocolBuffersEditorPopupMenu(Transaction transaction)
  {
    super(transaction);
  }
  
  protected void prepare(MouseEvent mouseEvent)
  {
    Component source = (Component) mouseEvent.getSource();
    // Only a JTable source gets node-specific items, and it is cast to JTreeTable, so the source
    // is expected to be one.
    if ((source instanceof JTable))
    {
      // Declared final so the anonymous actions below can capture it and call it later.
      final TreeNode node = nodeAt((JTreeTable) source, mouseEvent.getPoint());
      
      if (node instanceof RepeatedFieldNode)
      {
        add(new AbstractAction("Add repeat")
            {
              public void actionPerformed(ActionEvent event)
              {
                ((RepeatedFieldNode) node).addRepeat();
              }
            });
        
        // This "Clear" item calls expand on the repeated field node.
        add(new AbstractAction("Clear")
            {
              public void actionPerformed(ActionEvent event)
              {
                ((RepeatedFieldNode) node).expand();
              }
            });
        
        addSeparator();
      }
      else if (node instanceof MapFieldNode)
      {
        add(new AbstractAction("Add entry")
            {
              public void actionPerformed(ActionEvent event)
              {
                ((MapFieldNode) node).addEntry();
              }
            });
        
        // This "Clear" item calls expand on the map field node.
        add(new AbstractAction("Clear")
            {
              public void actionPerformed(ActionEvent event)
              {
                ((MapFieldNode) node).expand();
              }
            });
        
        addSeparator();
      }
      else if (node instanceof ProtocolMessageNode)
      {
        final ProtocolMessageNode pmNode = (ProtocolMessageNode) node;
        
        // Records whether any of the four optional items was added, so that a separator follows
        // only a non-empty group. For example, a present message that is neither repeated nor in a
        // map and has no unknown fields gets one item and then a separator.
        boolean hasCommands = false;
        
        // The "Insert before" and "Insert after" items call expandRepeated and collapseRepeated.
        // "Delete repeat" casts the parent to RepeatedFieldNode.
        if (pmNode.isInRepeated())
        {
          add(new AbstractAction("Insert before")
              {
                public void actionPerformed(ActionEvent event)
                {
                  pmNode.expandRepeated();
                }
              });
          
          add(new AbstractAction("Insert after")
              {
                public void actionPerformed(ActionEvent event)
                {
                  pmNode.collapseRepeated();
                }
              });
          
          add(new AbstractAction("Delete repeat")
              {
                public void actionPerformed(ActionEvent event)
                {
                  ((RepeatedFieldNode) pmNode.getParent()).removeRepeat(pmNode);
                }
              });
          
          hasCommands = true;
        }
        
        // This is checked separately from the repeated case, so both groups can be added for one
        // message. "Delete entry" casts the parent to MapFieldNode.
        if (pmNode.isInMap())
        {
          add(new AbstractAction("Delete entry")
              {
                public void actionPerformed(ActionEvent event)
                {
                  ((MapFieldNode) pmNode.getParent()).removeEntry(pmNode);
                }
              });
          
          hasCommands = true;
        }
        
        if (pmNode.hasUnknownFields())
        {
          add(new AbstractAction("Clear unknown fields")
              {
                public void actionPerformed(ActionEvent event)
                {
                  pmNode.removeUnknownFields();
                }
              });
          
          hasCommands = true;
        }
        
        // This "Clear entire message" item calls expand on the message node.
        if (pmNode.isPresent())
        {
          add(new AbstractAction("Clear entire message")
              {
                public void actionPerformed(ActionEvent event)
                {
                  pmNode.expand();
                }
              });
          
          hasCommands = true;
        }
        
        if (hasCommands)
          addSeparator();
      }
      else if (node instanceof ScalarNode)
      {
        final ScalarNode scalarNode = (ScalarNode) node;
        
        // Repeated element is tested before map entry, and map entry before hasValue. Only the
        // first true case adds items. Both "Delete repeat" and "Clear value" call remove.
        if (scalarNode.isRepeatedElement())
        {
          add(new AbstractAction("Insert before")
              {
                public void actionPerformed(ActionEvent event)
                {
                  scalarNode.insertBefore();
                }
              });
          
          add(new AbstractAction("Insert after")
              {
                public void actionPerformed(ActionEvent event)
                {
                  scalarNode.insertAfter();
                }
              });
          
          add(new AbstractAction("Delete repeat")
              {
                public void actionPerformed(ActionEvent event)
                {
                  scalarNode.remove();
                }
              });
          
          addSeparator();
        }
        else if (scalarNode.isMapEntry())
        {
          add(new AbstractAction("Delete entry")
              {
                public void actionPerformed(ActionEvent event)
                {
                  ((MapFieldNode) scalarNode.getParent()).removeEntry(scalarNode);
                }
              });
          
          addSeparator();
        }
        else if (scalarNode.hasValue())
        {
          add(new AbstractAction("Clear value")
              {
                public void actionPerformed(ActionEvent event)
                {
                  scalarNode.remove();
                }
              });
          
          addSeparator();
        }
      }
      else if (node instanceof UnknownFieldSetNode)
      {
        final TreeNode parentNode = ((UnknownFieldSetNode) node).getParent();
        // The action clears unknown fields through the parent, so it is offered only when the
        // parent is a message node.
        if ((parentNode != null) && (parentNode instanceof ProtocolMessageNode))
        {
          add(new AbstractAction("Clear unknown fields")
              {
                public void actionPerformed(ActionEvent event)
                {
                  ((ProtocolMessageNode) parentNode).removeUnknownFields();
                }
              });
          
          addSeparator();
        }
      }
    }
    
    super.prepare(mouseEvent);
  }
  
  /**
   * Uses the row under the point and reads column 0 of that row as the node.
   */
  private TreeNode nodeAt(JTreeTable table, Point point)
  {
    int row = table.rowAtPoint(point);
    TreeNode n = (TreeNode) table.getValueAt(row, 0);
    
    // When column 0 yields null, the model's root is used, so the menu still has a node to work
    // with.
    if (n == null)
      n = (TreeNode) table.getTreeTableModel().getRoot();
    
    return n;
  }
}
