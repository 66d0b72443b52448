package com.xk72.charles.gui.transaction.actions;

import javax.swing.text.JTextComponent;

/**
 * Logs the selected text of a text component, or its whole text when nothing is selected.
 */
public class DCLogActionTextComponent extends DCLogAction {
	private final JTextComponent component;

	public DCLogActionTextComponent(JTextComponent component) {
		super(component);
		this.component = component;
	}

	@Override
	protected String getBody() {
		String text = component.getSelectedText();
		if (text == null)
			text = component.getText();
		return text;
	}
}
