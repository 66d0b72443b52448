/*
 * Editor pane helper for CSS. setupEditor adds nothing, and configureEditor sets the "text/css"
 * content type, which CssViewer's static block maps to CssSyntaxKit.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.EditorPaneHelper;

import javax.swing.JEditorPane;

public class CssContentPane extends EditorPaneHelper {

    public CssContentPane(boolean fullScreen) {
        super(fullScreen, false);
    }

    @Override
    protected void setupEditor(JEditorPane editorPane) {
    }

    @Override
    protected void configureEditor(JEditorPane editorPane) {
        UIUtils.configurePaneContentType(editorPane, "text/css");
    }
}
