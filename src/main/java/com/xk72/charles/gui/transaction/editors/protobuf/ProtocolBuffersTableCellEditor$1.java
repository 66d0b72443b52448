/*
 * Wraps a JComboBox as a cell editor. Text typed into an editable combo is committed before the
 * value is read. stopCellEditing is guarded against being re-entered.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.util.ObjectUtils;

import java.awt.event.ActionEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

class ProtocolBuffersTableCellEditor$1 extends DefaultCellEditor {
    /**
     * Set while super.stopCellEditing runs. A nested call during that time returns true at once.
     * The finally block resets the flag even if stopping throws.
     */
    private boolean isStoppingCellEditing;
    final ProtocolBuffersTableCellEditor this$0;

    ProtocolBuffersTableCellEditor$1(ProtocolBuffersTableCellEditor editor, JComboBox comboBox) {
        super(comboBox);
        this.this$0 = editor;
        this.isStoppingCellEditing = false;
    }

    public boolean stopCellEditing() {
        if (!this.isStoppingCellEditing) {
            this.isStoppingCellEditing = true;
            try {
                return super.stopCellEditing();
            } finally {
                this.isStoppingCellEditing = false;
            }
        }
        return true;
    }

    public Object getCellEditorValue() {
        // When typed text differs from the selected item, an action event is fired with the
        // combo's editor as source, so the combo takes the text before super reads the value.
        if (this.hasPendingEdit()) {
            ((JComboBox) this.editorComponent).actionPerformed(new ActionEvent(((JComboBox) this.editorComponent).getEditor(), 0, ""));
        }
        return super.getCellEditorValue();
    }

    private boolean hasPendingEdit() {
        // A non-editable combo has no typed text, so nothing can be pending. The comparison is
        // null-safe.
        if (!((JComboBox) this.editorComponent).isEditable()) {
            return false;
        }
        return !ObjectUtils.equalsNullSafe(((JComboBox) this.editorComponent).getEditor().getItem(), ((JComboBox) this.editorComponent).getSelectedItem());
    }
}
