/*
 * Settings screen for highlight categories, each pairing a location, a set of conditions and a
 * color. The top-level table lists categories through CategoryTableModel; its row editor,
 * CategoryPanel, edits one category and holds a nested table of conditions whose row editor,
 * ConditionPanel, edits one condition. Loading fills the table from the stored configuration, and
 * saving writes the table rows back into a configuration object. Both editors write their form
 * back into the same object they were given in setValue, so setValue must run before save.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.config.CategoryConfiguration;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.EnabledTableModel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationPanel;
import com.xk72.charles.gui.lib.RowEditor;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.ValueBinding;
import com.xk72.util.ObjectUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class HighlightSettingsPanel extends AbstractImportExportSettingsPanel<CategoryConfiguration> {

    /**
     * Choices for the highlight color picker; the first entry, null, stands for no color and draws
     * as a white swatch.
     */
    final static Color[] swatchColors = new Color[]{
            null,
            new Color(0xB3E2CD),
            new Color(0xFDCDAC),
            new Color(0xCBD5E8),
            new Color(0xF4CAE4),
            new Color(0xE6F5C9),
            new Color(0xFFF2AE),
            new Color(0xF1E2CC),
            new Color(0xCCCCCC)
    };
    private final HighlightSettingsPanel$CategoryTableModel tableModel = new HighlightSettingsPanel$CategoryTableModel();

    public HighlightSettingsPanel() {
        super(CharlesContext.getInstance().getBundle().getString("settings.highlight.name"));
        setHelp(ctx.getBundle().getString("settings.highlight.help"));

        add(FormUtils.createBlurb(ctx.getBundle().getString("settings.highlight.blurb")));

        // The category model is wrapped in EnabledTableModel for the bound table, and
        // CategoryPanel is set as its row editor.
        ValueBinding rowsTablePanel = new ValueBinding<>(new EnabledTableModel(tableModel), new HighlightTableConfigurer(this));
        rowsTablePanel.setRowEditor((RowEditor) new HighlightSettingsPanel.CategoryPanel(this));
        rowsTablePanel.addTo(this);
        // Column 0 of CategoryTableModel reports Color.class, so this default renderer draws that
        // column.
        rowsTablePanel.getTable().setDefaultRenderer(Color.class, new ColorTableCellRenderer(this));
    }

    protected CategoryConfiguration getConfiguration() {
        return ctx.getConfiguration().getCategoryConfiguration();
    }

    protected CategoryConfiguration newConfiguration() {
        return new CategoryConfiguration();
    }

    protected void getPanelConfiguration(CategoryConfiguration configuration) {
        configuration.setCategories(tableModel.getRows());
    }

    protected void setPanelConfiguration(CategoryConfiguration configuration) {
        // Rows come from ObjectUtils.cloneAll of the stored categories, not from the stored list
        // itself.
        tableModel.setRows(ObjectUtils.cloneAll(configuration.getCategories()));
    }

    protected void configurationUpdated() {
        // Passes the stored category configuration back through its own setter, so whatever that
        // setter does on assignment runs again with the current object.
        ctx.getConfiguration().setCategoryConfiguration(ctx.getConfiguration().getCategoryConfiguration());
    }

    /**
     * Fills the whole image with the color, or white for null, then draws a one-pixel black frame;
     * drawRect covers width plus one pixels, hence the minus one, so a 16 by 16 icon gets
     * drawRect(0, 0, 15, 15), touching pixels 0 to 15 on each side. A width or height of zero
     * makes BufferedImage throw IllegalArgumentException.
     */
    public static ImageIcon createSwatchIcon(Color swatchColor, int width, int height) {
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = bi.createGraphics();
        g2d.setPaint(swatchColor == null ? Color.WHITE : swatchColor);
        g2d.fillRect(0, 0, width, height);
        g2d.setPaint(Color.BLACK);
        g2d.drawRect(0, 0, width - 1, height - 1);
        return new ImageIcon(bi);
    }

    /**
     * Editor for one Category: a location panel, a nested conditions table edited through
     * ConditionPanel, and a color combo drawn with ColorSwatchRenderer.
     */
    static class CategoryPanel extends AbstractSettingsFormPanel<CategoryConfiguration.Category> {

        private final LocationPanel source;
        private final JComboBox<Color> colorPicker;
        private final HighlightSettingsPanel$ConditionTableModel tableModel;

        private CategoryConfiguration.Category value;

        public CategoryPanel(Component parent) {
            super("Edit Category", parent);

            this.colorPicker = new JComboBox<Color>(HighlightSettingsPanel.swatchColors);
            this.tableModel = new HighlightSettingsPanel$ConditionTableModel();

            setHelp(ctx.getBundle().getString("settings.highlight.editor.help"));

            source = new LocationPanel("Location");
            add(source.getPanel());

            JPanel conditionPanel = new JPanel(FormUtils.createLayout("ins " + UIUtils.getPanelLayout(), null, false, true));
            FormUtils.setTitledBorder(conditionPanel, "Conditions");
            ValueBinding rowsTablePanel = new ValueBinding<>(tableModel, new CategoryTableConfigurer(this));
            rowsTablePanel.setRowEditor((RowEditor) new HighlightSettingsPanel.ConditionPanel(this));
            rowsTablePanel.addTo(conditionPanel);
            add(conditionPanel);

            colorPicker.setRenderer(new ColorSwatchRenderer(this));
            JPanel colorsPanel = new JPanel(FormUtils.createFormLayout("ins " + UIUtils.getPanelLayout()));
            colorsPanel.add(this.colorPicker, "span, growx, pushx");
            FormUtils.setTitledBorder(colorsPanel, "Highlight Color");
            add(colorsPanel);

            String blurb = ctx.getBundle().getString("settings.highlight.editor.blurb");
            // The bundle's editor blurb is shown only when it is non-empty.
            if (blurb != null && blurb.length() > 0) {
                JPanel blurbPanel = new JPanel(FormUtils.createFormLayout());
                blurbPanel.add(FormUtils.createBlurb(blurb), "width 400lp!, left");
                add(blurbPanel);
            }
        }

        /**
         * Keeps the given category so that save writes into this same object; the value must be
         * non-null because its fields are read at once. The conditions table is filled from
         * cloneAll of its conditions.
         */
        public void setValue(CategoryConfiguration.Category value) {
            this.value = value;
            this.source.setLocation(value.getLocation());
            this.colorPicker.setSelectedItem(value.getColor());
            this.tableModel.setRows(ObjectUtils.cloneAll(value.getConditions()));
        }

        public CategoryConfiguration.Category getValue() {
            return value;
        }

        public boolean preSave() throws SettingsException {
            return super.preSave();
        }

        /**
         * Copies the location, the selected color (which may be the null swatch) and the condition
         * rows into the category taken in setValue; it always reports success.
         */
        public boolean save() {
            value.setLocation(source.getLocation());
            value.setColor((Color) colorPicker.getSelectedItem());
            value.setConditions(tableModel.getRows());
            return true;
        }
    }

    /**
     * Editor for one condition: type, name, match or negated match, value and the regex,
     * whole-value and case options, plus a red message area for regex errors.
     */
    static class ConditionPanel extends AbstractSettingsFormPanel<CategoryConfiguration.CategoryCondition> {

        private CategoryConfiguration.CategoryCondition condition;
        private final JComboBox<CategoryConfiguration.ConditionType> type;
        final JTextField name;
        private final JTextField value;
        private final JCheckBox regex;
        private final JCheckBox caseSensitive;
        private final JCheckBox matchWholeValue;
        private final JRadioButton matches;
        private final JRadioButton doesNotMatch;
        private final JTextArea matchHelp;

        public ConditionPanel(Component parent) {
            super("Edit Condition", parent);

            this.type = new JComboBox<CategoryConfiguration.ConditionType>(CategoryConfiguration.ConditionType.values());
            this.name = new JTextField();
            this.value = new JTextField();
            this.regex = new JCheckBox("Regex");
            this.caseSensitive = new JCheckBox("Case sensitive");
            this.matchWholeValue = new JCheckBox("Match whole value");
            this.matches = new JRadioButton("Matches");
            this.doesNotMatch = new JRadioButton("Does not match");

            setPreferredSize(new Dimension(400, 0));
            // hidemode 3 makes invisible components, such as the hidden regex message, take no
            // room in the form.
            setLayout(FormUtils.createFormLayout("ins " + UIUtils.getPanelLayout() + ",hidemode 3"));
            setHelp(ctx.getBundle().getString("settings.highlight.editor.help"));

            matchHelp = FormUtils.createBlurb("");
            matchHelp.setForeground(Color.red);
            matchHelp.setVisible(false);

            // Value edits and Regex toggles are handed to listener objects that receive this
            // panel.
            this.value.getDocument().addDocumentListener(new ConditionTextListener(this));
            regex.addItemListener(new ConditionPanelItemListener(this));

            ButtonGroup likeButtonGroup = new ButtonGroup();
            likeButtonGroup.add(matches);
            likeButtonGroup.add(doesNotMatch);
            // Matches is the initial choice until setValue applies the condition's negate flag.
            matches.setSelected(true);

            add(new JLabel("Type:"), "label");
            add(this.type);
            add(new EnableAwareJLabel("Name:", this.name), "label");
            add(this.name);
            add(matches, "skip 1,split 2,span");
            add(doesNotMatch);
            add(new JLabel("Value:"), "label");
            add(this.value);
            add(regex, "skip 1,split 3,span");
            add(matchWholeValue);
            add(caseSensitive);
            add(matchHelp, "left,span,grow");

            String blurb = ctx.getBundle().getString("settings.highlight.editor.blurb");
            if (blurb != null && blurb.length() > 0) {
                JPanel blurbPanel = new JPanel(FormUtils.createFormLayout());
                blurbPanel.add(FormUtils.createBlurb(blurb), "width 400lp!, left");
                add(blurbPanel);
            }

            // The type listener is added before the default selection, so setting RESPONSE_CODE
            // notifies it if that changes the selected item.
            this.type.addItemListener(new ConditionTypeNameEnabler(this));
            this.type.setSelectedItem(CategoryConfiguration.ConditionType.RESPONSE_CODE);
        }

        /**
         * Checks the value text only while Regex is ticked: for instance, "a(b" fails to compile
         * and its PatternSyntaxException message is shown, while any valid pattern, including
         * empty text, or an unticked box clears the message.
         */
        final void validateRegex() {
            if (regex.isSelected()) {
                try {
                    Pattern.compile(value.getText());
                    showRegexError(null);
                } catch (PatternSyntaxException e) {
                    showRegexError(e.getMessage());
                }
            } else {
                showRegexError(null);
            }
        }

        /**
         * A null message hides the area. The dialog is repacked only when the message was or
         * becomes visible, so edits that keep it hidden never resize the dialog.
         */
        private void showRegexError(String s) {
            boolean wasHelpVisible = matchHelp.isVisible();
            boolean isHelpVisible = s != null;
            matchHelp.setText(s);
            matchHelp.setVisible(isHelpVisible);
            if (wasHelpVisible || isHelpVisible) {
                // resize the enclosing dialog so the message fits, never narrower than now
                Dialog dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, matchHelp);
                // Outside a dialog, only the message area changes.
                if (dialog != null) {
                    Dimension d = dialog.getPreferredSize();
                    // With a preferred width of 420 in a dialog now 500 wide, pack keeps 500 while
                    // the height follows the new content.
                    d.width = Math.max(d.width, dialog.getWidth());
                    dialog.setPreferredSize(d);
                    dialog.pack();
                    // Clearing the forced size lets later layouts compute the preferred size from
                    // content again.
                    dialog.setPreferredSize(null);
                }
            }
        }

        public void setValue(CategoryConfiguration.CategoryCondition condition) {
            this.condition = condition;
            // A condition with no type is shown as RESPONSE_CODE, so saving it stores that type.
            this.type.setSelectedItem(condition.getType() == null ? CategoryConfiguration.ConditionType.RESPONSE_CODE : condition.getType());
            this.name.setText(condition.getName());
            this.value.setText(condition.getValue());
            this.regex.setSelected(condition.isRegex());
            this.caseSensitive.setSelected(condition.isCaseSensitive());
            this.matchWholeValue.setSelected(condition.isMatchWholeValue());
            // Selecting Does not match when negated, otherwise Matches; the group clears the other
            // button.
            (condition.isNegate() ? doesNotMatch : matches).setSelected(true);
        }

        public CategoryConfiguration.CategoryCondition getValue() {
            return condition;
        }

        @Override
        public boolean preSave() throws SettingsException {
            return super.preSave();
        }

        /**
         * Writes every field into the condition held from setValue; negate is true exactly when
         * Does not match is selected, and it always reports success.
         */
        public boolean save() {
            condition.setType((CategoryConfiguration.ConditionType) this.type.getSelectedItem());
            condition.setName(name.getText());
            condition.setValue(value.getText());
            condition.setRegex(regex.isSelected());
            condition.setCaseSensitive(caseSensitive.isSelected());
            condition.setMatchWholeValue(matchWholeValue.isSelected());
            condition.setNegate(doesNotMatch.isSelected());
            return true;
        }
    }
}
