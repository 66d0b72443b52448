/*
 * Logs a fixed piece of text. The one-argument constructor passes a null source component.
 */
package com.xk72.charles.gui.transaction.actions;

import java.awt.Component;

public class DCLogActionText extends DCLogAction {
	private final String text;

	public DCLogActionText(String text) {
		super(null);
		this.text = text;
	}

	public DCLogActionText(String text, Component source) {
		super(source);
		this.text = text;
	}

	@Override
	protected String getBody() {
		return text;
	}

}
