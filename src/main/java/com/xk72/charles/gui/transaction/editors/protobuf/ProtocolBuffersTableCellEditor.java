/*
 * Table cell editor for protobuf tree-table rows that picks an inner editor per field. Enum fields
 * get a combo box of value names, bool fields a true/false combo, and every other field a bordered
 * text field. getTableCellEditorComponent reads the row's node from column 0 to find the field
 * descriptor: the map key field when column 0 is edited, the scalar field otherwise. The chosen
 * editor is stored in activeEditor, which the value, stop and cancel calls delegate to. cellValue
 * holds the last committed value while no edit is active.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtobufNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.MapFieldNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ScalarNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

public class ProtocolBuffersTableCellEditor implements TableCellEditor {
  private static final String[] BOOLEAN_VALUES=new String[] { Boolean.TRUE.toString(), Boolean.FALSE.toString() };
  
  private final DefaultCellEditor textEditor=new DefaultCellEditor(new JTextField());
  
  /**
   * Returns the combo's selected item, which for an editable combo can be typed text that is not
   * in the list.
   */
  private final DefaultCellEditor comboEditor=new DefaultCellEditor(new JComboBox()) {
    @SuppressWarnings("unchecked")
    @Override
    public Object getCellEditorValue() {
      return ((JComboBox<String>)editorComponent).getSelectedItem();
    }
  };
  
  /**
   * Inner editor chosen by the last getTableCellEditorComponent call; it is null when no edit is
   * in progress.
   */
  private DefaultCellEditor activeEditor=null;
  /**
   * Value passed in when editing started, replaced by the editor's value when stopCellEditing
   * succeeds; it is returned while no editor is active.
   */
  private Object cellValue=null;
  
  public ProtocolBuffersTableCellEditor() {
    JComponent text=(JComponent)textEditor.getComponent();
    text.setBorder(new LineBorder(Color.black));

    JComboBox combo=(JComboBox)comboEditor.getComponent();
    combo.putClientProperty("JComponent.isCellEditor", Boolean.FALSE);
  }
  
  @Override
  public boolean isCellEditable(EventObject e) {
    // Mouse clicks start editing only on a double click; any non-mouse event, including null,
    // starts editing at once.
    if (e instanceof MouseEvent) {
      MouseEvent mouseEvent=(MouseEvent)e;
      return mouseEvent.getClickCount()>=2;
    }

    return true;
  }

  @Override
  public boolean shouldSelectCell(EventObject eventObject) {
    return true;
  }

  @Override
  public Object getCellEditorValue() {
    if (activeEditor!=null) {
      return activeEditor.getCellEditorValue();
    }
    else {
      return cellValue;
    }
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    Object updatedValue=value;
    // Column 0 of each row holds the tree node itself, so the field descriptor is found there
    // whichever column is being edited.
    AbstractProtobufNode node=(AbstractProtobufNode)table.getValueAt(row, 0);
    FieldDescriptor fieldDescriptor;

    // Editing column 0 changes a map entry's key, so the parent map node's key field gives the
    // type; any other column edits the scalar node's own value.
    if (column==0) {
      MapFieldNode fieldNode=(MapFieldNode)node.getParent();
      fieldDescriptor=fieldNode.getKeyField();
    }
    else {
      fieldDescriptor=((ScalarNode)node).getFieldDescriptor();
    }

    // One combo is shared by enum and bool fields, and its model is replaced on every edit.
    JComboBox combo=(JComboBox)comboEditor.getComponent();

    if (fieldDescriptor.getType()==FieldDescriptor.Type.ENUM) {
      List<EnumValueDescriptor> enumValues=fieldDescriptor.getEnumType().getValues();

      String[] enumValuesNames=new String[enumValues.size()];
      for(int idx=0; idx<enumValuesNames.length; idx++) enumValuesNames[idx]=enumValues.get(idx).getName();

      combo.setModel(new DefaultComboBoxModel<>(enumValuesNames));
      // Free typing is allowed only for proto3 files, whose enums are open and can hold numbers
      // outside the declared list.
      combo.setEditable(fieldDescriptor.getFile().getSyntax()==FileDescriptor.Syntax.PROTO3);
      activeEditor=comboEditor;
    }
    else if (fieldDescriptor.getType()==FieldDescriptor.Type.BOOL) {
      combo.setModel(new DefaultComboBoxModel<>(BOOLEAN_VALUES));
      activeEditor=comboEditor;
    }
    else {
      activeEditor=textEditor;
    }

    cellValue=updatedValue;
    return activeEditor.getTableCellEditorComponent(table, updatedValue, isSelected, row, column);
  }

  @Override
  public boolean stopCellEditing() {
    if (activeEditor!=null) {
      // If the inner editor refuses to stop, activeEditor stays set and the edit continues.
      boolean result=activeEditor.stopCellEditing();
      if (result) {
        cellValue=activeEditor.getCellEditorValue();
        activeEditor=null;
      }
      return result;
    }
    else {
      return true;
    }
  }

  @Override
  public void cancelCellEditing() {
    if (activeEditor!=null) {
      // Cancelling leaves cellValue at the value given when editing started, discarding the edit.
      activeEditor.cancelCellEditing();
      activeEditor=null;
    }
  }

  @Override
  public void addCellEditorListener(CellEditorListener cellEditorListener) {
    // Registering on both inner editors lets whichever one is active send its stopped and
    // cancelled events to the table.
    textEditor.addCellEditorListener(cellEditorListener);
    comboEditor.addCellEditorListener(cellEditorListener);
  }

  @Override
  public void removeCellEditorListener(CellEditorListener cellEditorListener) {
    textEditor.removeCellEditorListener(cellEditorListener);
    comboEditor.removeCellEditorListener(cellEditorListener);
  }
}
