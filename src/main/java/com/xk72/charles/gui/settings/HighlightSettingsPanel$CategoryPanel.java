package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CategoryConfiguration$Category;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationPanel;
import com.xk72.charles.gui.lib.RowEditor;
import com.xk72.charles.gui.lib.RowsTablePanel;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.util.ObjectUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Editor for a single category: location, highlight color and its list of conditions.
 */
class HighlightSettingsPanel$CategoryPanel extends AbstractSettingsFormPanel<CategoryConfiguration$Category> {

    private final LocationPanel source;
    private final JComboBox<Color> colorPicker;
    private final HighlightSettingsPanel$ConditionTableModel tableModel;

    private CategoryConfiguration$Category value;

    public HighlightSettingsPanel$CategoryPanel(Component parent) {
        super("Edit Category", parent);

        // The picker offers only the fixed swatch colors, null included.
        this.colorPicker = new JComboBox<Color>(HighlightSettingsPanel.swatchColors);
        this.tableModel = new HighlightSettingsPanel$ConditionTableModel();

        setHelp(ctx.getBundle().getString("settings.highlight.editor.help"));

        source = new LocationPanel("Location");
        add(source.getPanel());

        JPanel conditionPanel = new JPanel(FormUtils.createLayout("ins " + UIUtils.getPanelLayout(), null, false, true));
        FormUtils.addTitledBorder(conditionPanel, "Conditions");
        RowsTablePanel rowsTablePanel = new RowsTablePanel<>(tableModel, new CategoryTableConfigurer(this));
        rowsTablePanel.setEditor((RowEditor) new HighlightSettingsPanel$ConditionPanel(this));
        rowsTablePanel.addTo(conditionPanel);
        add(conditionPanel);

        colorPicker.setRenderer(new HighlightSettingsPanel$CategoryPanel$2(this));
        JPanel colorsPanel = new JPanel(FormUtils.createFormLayout("ins " + UIUtils.getPanelLayout()));
        colorsPanel.add(this.colorPicker, "span, growx, pushx");
        FormUtils.addTitledBorder(colorsPanel, "Highlight Color");
        add(colorsPanel);

        String blurb = ctx.getBundle().getString("settings.highlight.editor.blurb");
        // The blurb panel is added only when the bundle gives a non-empty string.
        if (blurb != null && blurb.length() > 0) {
            JPanel blurbPanel = new JPanel(FormUtils.createDefaultFormLayout());
            blurbPanel.add(FormUtils.createWrappingLabel(blurb), "width 400lp!, left");
            add(blurbPanel);
        }
    }

    /**
     * Expects a non-null category; the conditions are cloned so cancelling the editor leaves the
     * category's own list unchanged.
     */
    public void setValue(CategoryConfiguration$Category value) {
        this.value = value;
        this.source.setLocation(value.getLocation());
        // A color not among the swatch colors may not appear as the picker's selection.
        this.colorPicker.setSelectedItem(value.getColor());
        this.tableModel.setRows(ObjectUtils.cloneAll(value.getConditions()));
    }

    public CategoryConfiguration$Category getValue() {
        return value;
    }

    public boolean preSave() throws SettingsException {
        return super.preSave();
    }

    /**
     * Writes straight into the category passed to setValue, so setValue must have been called
     * first.
     */
    public boolean save() {
        value.setLocation(source.getLocation());
        value.setColor((Color) colorPicker.getSelectedItem());
        value.setConditions(tableModel.getRows());
        return true;
    }
}
