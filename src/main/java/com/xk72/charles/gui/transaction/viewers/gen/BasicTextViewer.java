package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.EditorPaneHelper;

import javax.swing.JEditorPane;

/**
 * Read-only text holder with JavaScript highlighting and optional line wrap.
 */
public class BasicTextViewer extends EditorPaneHelper {
    private final boolean lineWrap;

    public BasicTextViewer(boolean lineWrap) {
        super(false, true);
        this.lineWrap = lineWrap;
    }

    @Override
    protected void setupEditor(JEditorPane editorPane) {
        // nothing to set up
    }

    @Override
    protected void configureEditor(JEditorPane editorPane) {
        UIUtils.configurePaneContentType(editorPane, "text/javascript");
        UIUtils.updateLineWrap(editorPane, lineWrap);
    }
}
