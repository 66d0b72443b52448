/*
 * Table cell editor that chooses an editor for each cell: a Boolean value gets a true/false combo
 * box, and any other value gets a black-bordered text field. The chosen DefaultCellEditor becomes
 * activeEditor and receives the stop and cancel calls. Listeners are registered on both delegates,
 * so whichever one is active notifies the table.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

public class CookieCellEditor implements TableCellEditor {
   private final DefaultCellEditor textEditor = new DefaultCellEditor(new JTextField());
   private final DefaultCellEditor comboEditor = new DefaultCellEditor(new JComboBox(new Boolean[]{Boolean.TRUE, Boolean.FALSE}));
   /**
    * Null outside an edit session; then getCellEditorValue falls back to value, which holds the
    * starting or last committed value.
    */
   private DefaultCellEditor activeEditor = null;
   private Object value = null;

   public CookieCellEditor() {
      ((JComponent)this.textEditor.getComponent()).setBorder(new LineBorder(Color.black));
   }

   @Override
   public boolean isCellEditable(EventObject eventObject) {
      if (eventObject instanceof MouseEvent) {
         // Mouse edits need a double click; key presses and programmatic starts are always
         // accepted.
         return ((MouseEvent)eventObject).getClickCount() >= 2;
      } else {
         return true;
      }
   }

   @Override
   public boolean shouldSelectCell(EventObject eventObject) {
      return true;
   }

   @Override
   public Object getCellEditorValue() {
      return this.activeEditor != null ? this.activeEditor.getCellEditorValue() : this.value;
   }

   @Override
   public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      if (value instanceof Boolean) {
         this.activeEditor = this.comboEditor;
      } else {
         this.activeEditor = this.textEditor;
      }

      this.value = value;
      return this.activeEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
   }

   @Override
   public boolean stopCellEditing() {
      if (this.activeEditor != null) {
         // Only a successful stop captures the delegate's value and ends the session; if the
         // delegate refuses, activeEditor stays set and editing continues.
         boolean stopCellEditing = this.activeEditor.stopCellEditing();
         if (stopCellEditing) {
            this.value = this.activeEditor.getCellEditorValue();
            this.activeEditor = null;
         }

         return stopCellEditing;
      } else {
         // With no active edit there is nothing to commit, so stopping reports success.
         return true;
      }
   }

   @Override
   public void cancelCellEditing() {
      if (this.activeEditor != null) {
         this.activeEditor.cancelCellEditing();
         this.activeEditor = null;
      }

   }

   @Override
   public void addCellEditorListener(CellEditorListener cellEditorListener) {
      // The listener is added to both delegates because either one may be active when editing
      // stops or is cancelled.
      this.textEditor.addCellEditorListener(cellEditorListener);
      this.comboEditor.addCellEditorListener(cellEditorListener);
   }

   @Override
   public void removeCellEditorListener(CellEditorListener cellEditorListener) {
      this.textEditor.removeCellEditorListener(cellEditorListener);
      this.comboEditor.removeCellEditorListener(cellEditorListener);
   }
}
