/*
 * Swing form that edits one RewriteRule. setRule copies the rule's fields into the controls, the
 * user edits them, preSave rejects a missing type or an uncompilable regex, and save writes the
 * controls back into the same rule object. Listeners attached in the constructor are given this
 * panel; matchChanged and replaceChanged check regex text and show errors in a red help area that
 * resizes the enclosing dialog. Disabled controls are saved as false or null, so what
 * setPanelEnabled turns off decides what a save keeps. setRule must run before save, which writes
 * into the stored rule.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;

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

import net.miginfocom.swing.MigLayout;

class RewriteRulePanel extends SettingsPanel {
	/**
	 * Items are the exact String instances from getRuleTypeNames, which the reference comparison
	 * in ruleNameToType relies on.
	 */
	private final JComboBox<String> ruleType;
	private final JCheckBox whereRequest, whereResponse;
	private final JTextField matchValue, newValue;
	final JTextField matchHeader, newHeader;
	private final JCheckBox regexValue, matchWholeValue, caseSensitive;
	final JCheckBox regexHeader;
	private final JRadioButton replaceFirst, replaceAll;
	private final JTextArea matchHelp;
	/**
	 * The rule being edited; it is null until setRule is called, and save writes into it in place.
	 */
	private RewriteRule rule;
	
	public RewriteRulePanel() {
		super("Rewrite Action");
		this.setHelp(ctx.getBundle().getString("tools.Rewrite.editor.help"));
		ruleType = new JComboBox<String>();
		for (String s : RewriteRule.getRuleTypeNames()) 
			ruleType.addItem(s);
		whereRequest = new JCheckBox("Request");
		whereResponse = new JCheckBox("Response");
		JLabel matchName = new JLabel("Name:");
		matchHeader = new JTextField();
		matchValue = new JTextField();
		regexHeader = new JCheckBox("Regex");
		regexValue = new JCheckBox("Regex");
		matchWholeValue = new JCheckBox("Match whole value");
		caseSensitive = new JCheckBox("Case sensitive");
		// Error text area, kept hidden until showMatchHelp receives a non-null message.
		matchHelp = FormUtils.createBlurb("");
		matchHelp.setForeground(Color.red);
		matchHelp.setVisible(false);
		JLabel newName = new JLabel("Name:");
		newHeader = new JTextField();
		newValue = new JTextField();
		ButtonGroup bg = new ButtonGroup();
		replaceFirst = new JRadioButton("Replace first");
		replaceAll = new JRadioButton("Replace all");
		bg.add(replaceFirst);
		bg.add(replaceAll);
		// Default replace choice before setRule runs; it stays selected when a rule's replace type
		// matches neither radio button.
		replaceAll.setSelected(true);
		matchHeader.getDocument().addDocumentListener(new RulePanelDocumentListener(this));
		matchValue.getDocument().addDocumentListener(new RulePanelValueListener(this));
		
		regexHeader.addItemListener(new RulePanelItemListener(this));
		regexValue.addItemListener(new RulePanelTypeListener(this));

		
		JPanel typePanel = new JPanel(FormUtils.createFormLayout());
		typePanel.add(new JLabel("Type:"), "label");;
		typePanel.add(ruleType);
		JPanel whereGroup = new JPanel(new MigLayout("fill, ins "+UIUtils.getPanelLayout()));
		FormUtils.setTitledBorder(whereGroup, "Where");
		whereGroup.add(whereRequest);
		whereGroup.add(whereResponse);
		typePanel.add(whereGroup, "span,grow");
		
		// hidemode 3 makes hidden components take no space, so the hidden matchHelp leaves no gap
		// in the group.
		JPanel matchGroup = new JPanel(new MigLayout("wrap,fill,ins "+UIUtils.getPanelLayout()+", hidemode 3", "[label][fill,grow][pref:pref]"));
		FormUtils.setTitledBorder(matchGroup, "Match");
		matchGroup.add(FormUtils.createHelpLabel("Enter text to match or leave blank to match all."), "left,span,grow");;
		matchGroup.add(matchName);
		matchGroup.add(matchHeader);
		matchGroup.add(regexHeader);
		matchGroup.add(new JLabel("Value:"));
		matchGroup.add(matchValue);
		matchGroup.add(regexValue);
		matchGroup.add(matchWholeValue, "skip 1,split 2,span");
		matchGroup.add(caseSensitive);
		matchGroup.add(matchHelp, "left,span,grow");
		typePanel.add(matchGroup, "span,grow");
		
		JPanel newGroup = new JPanel(FormUtils.createFormLayout("ins "+UIUtils.getPanelLayout()));
		FormUtils.setTitledBorder(newGroup, "Replace");
		newGroup.add(newName);
		newGroup.add(newHeader);
		newGroup.add(new JLabel("Value:"));
		newGroup.add(newValue);
		newGroup.add(replaceFirst, "skip 1,split 2,span");
		newGroup.add(replaceAll);
		newGroup.add(FormUtils.createHelpLabel("Enter new values or leave blank for no change. If using regex matches you may enter references to groups, eg. $1"), "left,span,grow");
		typePanel.add(newGroup, "span,grow");
		
		this.add(typePanel);
		
		// Registered after the layout is built; it receives the three group panels and both name
		// labels.
		ruleType.addItemListener(new RuleTypeItemListener(this, whereGroup, matchGroup, newGroup, matchName, newName));
	}
	
	/**
	 * Checks only the header pattern, and only when its Regex box is ticked. replaceChanged writes
	 * the same help area, so whichever ran last decides the message shown.
	 */
	final void matchChanged() {
		if (regexHeader.isSelected()) {
			try {
				Pattern.compile(matchHeader.getText());
				showMatchHelp(null);
			} catch (PatternSyntaxException e) {
				showMatchHelp(e.getMessage());
			}
		} else {
			showMatchHelp(null);
		}
	}
	
	/**
	 * Checks the match value pattern, not the replacement text.
	 */
	final void replaceChanged() {
		if (regexValue.isSelected()) {
			try {
				Pattern.compile(matchValue.getText());
				showMatchHelp(null);
			} catch (PatternSyntaxException e) {
				showMatchHelp(e.getMessage());
			}
		} else {
			showMatchHelp(null);
		}
	}
	
	/**
	 * Resizes when the area is being shown or was visible before, so hiding an error also shrinks
	 * the dialog. Example: a dialog 600 wide with a preferred size of 450x300 is packed at width
	 * 600 with the new preferred height. Clearing the preferred size afterwards lets later layouts
	 * compute it again.
	 */
	private void showMatchHelp(String message) {
		boolean requireResize = matchHelp.isVisible();
		boolean showHelp = (message != null);
		matchHelp.setText(message);
		matchHelp.setVisible(showHelp);
		if (requireResize || showHelp) {
			Dialog dialog = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, matchHelp);
			if (dialog != null) {
				// repack to fit the help text height, keeping the current width
				Dimension d = dialog.getPreferredSize();
				d.width = Math.max(d.width, dialog.getWidth());
				dialog.setPreferredSize(d);
				dialog.pack();
				dialog.setPreferredSize(null);
			}
		}
	}

	@Override
	public boolean preSave() throws SettingsException {
		// -1 covers both no selection and a name not taken from getRuleTypeNames.
		if (RewriteRule.ruleNameToType((String)ruleType.getSelectedItem()) == -1)
			throw new SettingsException("Type", "Please choose the rule type");
		if (regexHeader.isSelected()) {
			try {
				Pattern.compile(matchHeader.getText());
			} catch (PatternSyntaxException e) {
				throw new SettingsException("Match Header", "Invalid regular expression");
			}
		}
		if (regexValue.isSelected()) {
			try {
				Pattern.compile(matchValue.getText());
			} catch (PatternSyntaxException e) {
				throw new SettingsException("Match Value", "Invalid regular expression");
			}
		}
		// The superclass checks run only after this panel's own checks pass.
		return super.preSave();
	}

	@Override
	public boolean save() {
		rule.setRuleType(RewriteRule.ruleNameToType((String)ruleType.getSelectedItem()));
		// Disabled controls count as unticked or empty, so settings that do not apply to the
		// chosen type are saved as false or null.
		rule.setMatchRequest(whereRequest.isEnabled() && whereRequest.isSelected());
		rule.setMatchResponse(whereResponse.isEnabled() && whereResponse.isSelected());
		rule.setMatchHeader(matchHeader.isEnabled() ? matchHeader.getText() : null);
		rule.setMatchValue(matchValue.isEnabled() ? matchValue.getText() : null);
		rule.setNewHeader(newHeader.isEnabled() ? newHeader.getText() : null);
		rule.setNewValue(newValue.isEnabled() ? newValue.getText() : null);
		rule.setMatchHeaderRegex(regexHeader.isEnabled() && regexHeader.isSelected());
		rule.setMatchValueRegex(regexValue.isEnabled() && regexValue.isSelected());
		rule.setMatchWholeValue(matchWholeValue.isEnabled() && matchWholeValue.isSelected());
		// Always stores an explicit value, so the derived default in isCaseSensitive no longer
		// applies to a saved rule.
		rule.setCaseSensitive(caseSensitive.isEnabled() && caseSensitive.isSelected());
		// Anything other than an enabled, selected Replace first gives REPLACE_ALL, so
		// REPLACE_LEGACY is never saved from this panel.
		int replaceType = replaceFirst.isEnabled() && replaceFirst.isSelected() ? RewriteRule.REPLACE_FIRST : RewriteRule.REPLACE_ALL; 
		rule.setReplaceType(replaceType);
		return true;
	}

	public void setRule(RewriteRule rule) {
		this.rule = rule;
		// ruleTypeToName returns null for an unknown code, which clears the combo selection;
		// preSave then refuses to save until a type is chosen.
		ruleType.setSelectedItem(RewriteRule.ruleTypeToName(rule.getRuleType()));
		// Reads the type-adjusted getters, so a URL rule shows Request ticked whatever its stored
		// flag.
		whereRequest.setSelected(rule.isMatchRequest());
		whereResponse.setSelected(rule.isMatchResponse());
		matchHeader.setText(rule.getMatchHeader());
		matchValue.setText(rule.getMatchValue());
		newHeader.setText(rule.getNewHeader());
		newValue.setText(rule.getNewValue());
		regexHeader.setSelected(rule.isMatchHeaderRegex());
		regexValue.setSelected(rule.isMatchValueRegex());
		matchWholeValue.setSelected(rule.isMatchWholeValue());
		caseSensitive.setSelected(rule.isCaseSensitive());
		// Only the matching button is passed true. For REPLACE_LEGACY both calls pass false, and
		// the earlier selection stays.
		replaceAll.setSelected(rule.getReplaceType() == RewriteRule.REPLACE_ALL);
		replaceFirst.setSelected(rule.getReplaceType() == RewriteRule.REPLACE_FIRST);
	}

	public RewriteRule getRule() {
		return rule;
	}

	/**
	 * Recurses only into nested JPanels, so the titled groups inside typePanel are covered but
	 * components held in other kinds of container are not.
	 */
	final void setPanelEnabled(JPanel p, boolean enable) {
		p.setEnabled(enable);
		for (Component c : p.getComponents()) {
			c.setEnabled(enable);
			if (c instanceof JPanel) {
				setPanelEnabled((JPanel)c, enable);
			}
		}
	}
	
}
