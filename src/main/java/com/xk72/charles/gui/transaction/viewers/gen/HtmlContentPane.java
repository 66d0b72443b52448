/*
 * Editor pane helper for HTML. setupEditor applies the XML editor configuration with its flag set,
 * and configureEditor switches line wrap on.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.EditorPaneHelper;

import javax.swing.JEditorPane;

public class HtmlContentPane extends EditorPaneHelper {

    public HtmlContentPane(boolean fullScreen) {
        super(fullScreen, true);
    }

    @Override
    protected void setupEditor(JEditorPane editorPane) {
        UIUtils.configureXmlEditor(editorPane, true);
    }

    @Override
    protected void configureEditor(JEditorPane editorPane) {
        UIUtils.updateLineWrap(editorPane, true);
    }

}
