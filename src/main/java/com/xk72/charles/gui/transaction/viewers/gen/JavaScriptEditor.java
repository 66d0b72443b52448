/*
 * Editor pane helper for JavaScript that does nothing in setupEditor and sets the pane's content
 * type to text/javascript in configureEditor.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.EditorPaneHelper;

import javax.swing.JEditorPane;

public class JavaScriptEditor extends EditorPaneHelper {

    public JavaScriptEditor(boolean editable) {
        // Passes the editable flag through, with the second flag of the helper always false.
        super(editable, false);
    }

    @Override
    protected void setupEditor(JEditorPane edit) {
        // nothing to set up
    }

    @Override
    protected void configureEditor(JEditorPane edit) {
        UIUtils.configurePaneContentType(edit, "text/javascript");
    }

}
