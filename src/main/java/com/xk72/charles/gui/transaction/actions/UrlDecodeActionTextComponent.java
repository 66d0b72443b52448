/*
 * Gives a URL-decode action that reads its input from a Swing text component.
 */
package com.xk72.charles.gui.transaction.actions;

import javax.swing.text.JTextComponent;

public class UrlDecodeActionTextComponent extends UrlDecodeAction {
    private final JTextComponent component;

    public UrlDecodeActionTextComponent(JTextComponent textComponent) {
        super(textComponent);
        component = textComponent;
    }

    @Override
    protected String getBody() {
        // Uses the selected text when there is some, otherwise the component's whole text.
        String s = component.getSelectedText();
        if(s == null)
            s = component.getText();
        return s;
    }
}
