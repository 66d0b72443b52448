package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CategoryConfiguration$CategoryCondition;
import com.xk72.charles.config.CategoryConfiguration$ConditionType;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.UIUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Editor for a single condition: type, header name, value and the match options.
 */
class HighlightSettingsPanel$ConditionPanel extends AbstractSettingsFormPanel<CategoryConfiguration$CategoryCondition> {

    private CategoryConfiguration$CategoryCondition condition;
    private final JComboBox<CategoryConfiguration$ConditionType> type;
    final JTextField name;
    private final JTextField value;
    private final JCheckBox regex;
    private final JCheckBox caseSensitive;
    private final JCheckBox matchWholeValue;
    private final JRadioButton matches;
    private final JRadioButton doesNotMatch;
    private final JTextArea matchHelp;

    public HighlightSettingsPanel$ConditionPanel(Component parent) {
        super("Edit Condition", parent);

        this.type = new JComboBox<CategoryConfiguration$ConditionType>(CategoryConfiguration$ConditionType.values());
        this.name = new JTextField();
        this.value = new JTextField();
        this.regex = new JCheckBox("Regex");
        this.caseSensitive = new JCheckBox("Case sensitive");
        this.matchWholeValue = new JCheckBox("Match whole value");
        this.matches = new JRadioButton("Matches");
        this.doesNotMatch = new JRadioButton("Does not match");

        setPreferredSize(new Dimension(400, 0));
        // hidemode 3 means the hidden regex error area takes no space in the layout.
        setLayout(FormUtils.createFormLayout("ins " + UIUtils.getPanelLayout() + ",hidemode 3"));
        setHelp(ctx.getBundle().getString("settings.highlight.editor.help"));

        matchHelp = FormUtils.createTextArea("");
        matchHelp.setForeground(Color.red);
        matchHelp.setVisible(false);

        // The regex is checked again on every edit of the value and on each toggle of the Regex
        // box.
        this.value.getDocument().addDocumentListener(new ConditionTextListener(this));
        regex.addItemListener(new ConditionPanelItemListener(this));

        ButtonGroup likeButtonGroup = new ButtonGroup();
        likeButtonGroup.add(matches);
        likeButtonGroup.add(doesNotMatch);
        // Both buttons share a group, so exactly one of Matches and Does not match is selected,
        // and setting one clears the other.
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
            JPanel blurbPanel = new JPanel(FormUtils.createDefaultFormLayout());
            blurbPanel.add(FormUtils.createWrappingLabel(blurb), "width 400lp!, left");
            add(blurbPanel);
        }

        this.type.addItemListener(new ConditionTypeNameEnabler(this));
        // Set after the type listener is added so the Name field's enabled state fits the starting
        // type.
        this.type.setSelectedItem(CategoryConfiguration$ConditionType.RESPONSE_CODE);
    }

    /**
     * Shows the compile error for the value only when Regex is ticked; otherwise any message is
     * cleared.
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

    private void showRegexError(String s) {
        boolean wasHelpVisible = matchHelp.isVisible();
        boolean isHelpVisible = s != null;
        matchHelp.setText(s);
        matchHelp.setVisible(isHelpVisible);
        // Resizes only when a message appears, disappears or changes, not while none is shown.
        if (wasHelpVisible || isHelpVisible) {
            // resize the enclosing dialog so the message fits, never narrower than now
            Dialog dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, matchHelp);
            if (dialog != null) {
                Dimension d = dialog.getPreferredSize();
                // Keeps the current width so a short message never shrinks the dialog.
                d.width = Math.max(d.width, dialog.getWidth());
                dialog.setPreferredSize(d);
                dialog.pack();
                // Clearing the preferred size afterwards lets the dialog work out its size again
                // on later packs.
                dialog.setPreferredSize(null);
            }
        }
    }

    public void setValue(CategoryConfiguration$CategoryCondition condition) {
        this.condition = condition;
        // A condition with no type shows as RESPONSE_CODE, and save will store that type.
        this.type.setSelectedItem(condition.getType() == null ? CategoryConfiguration$ConditionType.RESPONSE_CODE : condition.getType());
        this.name.setText(condition.getName());
        this.value.setText(condition.getValue());
        this.regex.setSelected(condition.isRegex());
        this.caseSensitive.setSelected(condition.isCaseSensitive());
        this.matchWholeValue.setSelected(condition.isMatchWholeValue());
        // Selecting Does not match only when negated; a false value leaves the group's earlier
        // choice as it was.
        doesNotMatch.setSelected(condition.isNegate());
    }

    public CategoryConfiguration$CategoryCondition getValue() {
        return condition;
    }

    @Override
    public boolean preSave() throws SettingsException {
        return super.preSave();
    }

    public boolean save() {
        condition.setType((CategoryConfiguration$ConditionType) this.type.getSelectedItem());
        condition.setName(name.getText());
        condition.setValue(value.getText());
        condition.setRegex(regex.isSelected());
        condition.setCaseSensitive(caseSensitive.isSelected());
        condition.setMatchWholeValue(matchWholeValue.isSelected());
        condition.setNegate(doesNotMatch.isSelected());
        return true;
    }
}
