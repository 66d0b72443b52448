/*
 * URL-decodes, as UTF-8, the text that a subclass returns from getBody, and shows the result in a
 * read-only text area that wraps long lines, inside a dialog placed at the source component.
 */
package com.xk72.charles.gui.transaction.actions;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.DialogUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Subclasses supply the text. The URL-decoded text opens in a read-only text view placed near
 * source.
 */
public abstract class UrlDecodeAction extends AbstractAction {
	private final Component source;

	protected UrlDecodeAction(Component source) {
		super("URL Decode");
		this.source = source;
	}

	protected abstract String getBody();

	public void actionPerformed(ActionEvent e) {
		String decoded;
		try {
			decoded = URLDecoder.decode(getBody(), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException ex) {
			CharlesContext.getInstance().error("Failed to URL decode. Probably not valid URL encoded input.");
			return;
		}

		JTextArea textArea = new JTextArea(decoded);
		textArea.setEditable(false);
		textArea.setLineWrap(true);

		JScrollPane scroller = new JScrollPane(textArea);
		// The fixed 700 by 200 size, together with line wrapping, makes long text scroll
		// vertically.
		scroller.setPreferredSize(new Dimension(700, 200));

		DialogUtils.showDialogAt(scroller, source, null);
	}
}
