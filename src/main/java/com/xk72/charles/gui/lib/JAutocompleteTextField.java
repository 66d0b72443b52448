package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

/**
 * A text field with a list of options; while the user types, the drop-down offers the options
 * that contain the typed text.
 */
public class JAutocompleteTextField extends JComboBox<String> {
	/**
	 * Never null. setOptions substitutes an empty array.
	 */
	private String[] options = new String[0];

	/**
	 * Set while the drop-down list is rebuilt, so the typed text is left alone.
	 */
	volatile boolean filtering;

	public JAutocompleteTextField() {
		super(new DefaultComboBoxModel<String>());
		setEditable(true);
		((JTextComponent) getEditorComponent()).getDocument().addDocumentListener(new AutocompleteFilter(this));
	}

	public Component getEditorComponent() {
		return getEditor().getEditorComponent();
	}

	public String[] getOptions() {
		return options;
	}

	public void setOptions(String[] options) {
		this.options = options != null ? options : new String[0];
		DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) getModel();
		// While set, configureEditor does not copy the model's items into the editor, so
		// rebuilding the list keeps the typed text. The finally block clears it even on failure.
		filtering = true;
		try {
			model.removeAllElements();
			for (String option : this.options) {
				model.addElement(option);
			}
		} finally {
			filtering = false;
		}
	}

	public String getSelectedOption() {
		return ((JTextComponent) getEditorComponent()).getText();
	}

	public void setSelectedOption(String option) {
		setSelectedItem(option);
		((JTextComponent) getEditorComponent()).setText(option);
	}

	/**
	 * Lists the options that contain the (lower case) text, and shows them while the user is
	 * typing.
	 */
	void filterOptions(String text) {
		DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) getModel();
		model.removeAllElements();
		for (String option : options) {
			// Only the option is lower-cased, so text with capitals never matches. Callers pass it
			// lower case.
			if (option.toLowerCase().contains(text)) {
				model.addElement(option);
			}
		}
		// The list pops up only for a focused, visible field and hides when nothing matches.
		if (getEditorComponent().isFocusOwner() && isShowing()) {
			setPopupVisible(model.getSize() > 0);
		}
	}

	@Override
	public void configureEditor(ComboBoxEditor anEditor, Object anItem) {
		if (!filtering) {
			super.configureEditor(anEditor, anItem);
		}
	}
}
