/*
 * Inserts, removes and attribute changes all go to changed. It reads the document's full text and
 * passes it to onTextChanged, so subclasses never handle offsets.
 */
package com.xk72.charles.gui.lib;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * A document listener that is given the whole text of the document after each change.
 */
public abstract class StringCallbackAdapter implements DocumentListener {

	public abstract void onTextChanged(String text);

	@Override
	public void insertUpdate(DocumentEvent e) {
		changed(e.getDocument());
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		changed(e.getDocument());
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		changed(e.getDocument());
	}

	private void changed(Document document) {
		try {
			// The range 0 to getLength covers the whole document, so the checked
			// BadLocationException is not expected. It is rethrown unchecked.
			onTextChanged(document.getText(0, document.getLength()));
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}
}
