/*
 * A base for settings forms that are edited in a sub-settings dialog created once in the
 * constructor. Each edit entry point loads the item with setValue, stores a callback in
 * editCallback and shows the dialog. When the dialog reports a change, SettingsPanelChangeListener
 * reads getValue and passes the result to that callback. Subclasses supply getValue and setValue.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.awt.Component;

public abstract class AbstractSettingsFormPanel<T> extends SettingsPanel implements RowEditor<T> {

    private final Component parent;
    private final SettingsDialog.SubSettingsDialog dialog;

    /**
     * Set by each edit entry point before the dialog is shown, and read by the change listener. It
     * must be set before the dialog can report a change.
     */
    volatile Consumer<T> editCallback;

    public AbstractSettingsFormPanel(String title, Component parent) {
        super(title);

        this.parent = parent;

        setLayout(FormUtils.createFormLayout());

        // getTitle is usable here because super(title) has already run.
        dialog = new SettingsDialog.SubSettingsDialog(this.parent, getTitle(), this);

        SettingsPanelChangeListener listener = new SettingsPanelChangeListener(this);

        dialog.addChangeListener(listener);
    }

    public void editRow(int row, RowTableModel<T> model) {
        T item = model.getRowAt(row);
        openEditor(item, row, model);
    }

    public void newRow(T item, RowTableModel<T> model) {
        // Row -1 means no existing table row is being replaced.
        openEditor(item, -1, model);
    }

    private void openEditor(T item, int row, RowTableModel<T> model) {
        setValue(item);

        // The callback is rebuilt on each edit, so it always targets the row and model of the
        // latest call.
        editCallback = new RowSetter(this, row, model);

        dialog.setVisible(true);
    }

    public void editDirect(T item, Consumer<T> callback) {
        setValue(item);

        editCallback = callback;

        dialog.setVisible(true);
    }

    public abstract T getValue();

    public abstract void setValue(T newValue);
}
