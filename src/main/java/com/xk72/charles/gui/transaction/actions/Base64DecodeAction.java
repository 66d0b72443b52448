/*
 * Decodes a body supplied by the subclass as standard Base 64 and shows the bytes read-only in a
 * hex and ASCII viewer, in a dialog placed relative to the source component. If decoding fails, an
 * error is reported and no dialog opens.
 */
package com.xk72.charles.gui.transaction.actions;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.DialogUtils;
import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Base64;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;

public abstract class Base64DecodeAction extends AbstractAction {
	private final Component source;

	protected Base64DecodeAction(Component source) {
		super("Base 64 Decode");
		this.source = source;
	}

	protected abstract String getBody();

	public void actionPerformed(ActionEvent e) {
		byte[] targetArray;
		try {
			// The basic decoder rejects characters outside the Base 64 alphabet, including line
			// breaks. A null body also throws, and the broad catch turns both cases into the error
			// report.
			targetArray = Base64.getDecoder().decode(getBody());
		} catch (Exception ex) {
			CharlesContext.getInstance()
							.error("Failed to decode Base 64. Probably not valid Base 64 input.");
			return;
		}

		HexAsciiTextPane hexEditor = new HexAsciiTextPane();
		hexEditor.setEditable(false);
		hexEditor.setBytes(targetArray);

		JScrollPane scroller = new JScrollPane(hexEditor);
		scroller.setPreferredSize(new Dimension(700, 200));

		DialogUtils.showDialogAt(scroller, source, null);
	}
}
