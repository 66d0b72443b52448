/*
 * Editor pane helper for protobuf text. It passes simpleKeywords and false to EditorPaneHelper,
 * does nothing in setupEditor, and sets the application/x-protobuf content type when configuring
 * the editor.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.EditorPaneHelper;

import javax.swing.JEditorPane;

class ProtobufPlainTextViewer extends EditorPaneHelper {
	public ProtobufPlainTextViewer(boolean simpleKeywords) {
		super(simpleKeywords, false);
	}

	@Override
	protected void setupEditor(JEditorPane textArea) {

	}

	@Override
	protected void configureEditor(JEditorPane textArea) {
		UIUtils.configurePaneContentType(textArea, "application/x-protobuf");
	}
}
