/*
 * Gives a URL-decode action whose input is a fixed string set at construction, with an optional
 * component for its base class.
 */
package com.xk72.charles.gui.transaction.actions;

import java.awt.Component;

public class UrlDecodeActionText extends UrlDecodeAction {
    private final String text;

    public UrlDecodeActionText(String s) {
        super(null);
        text = s;
    }

    public UrlDecodeActionText(String s, Component component) {
        super(component);
        text = s;
    }

    @Override
    protected String getBody() {
        return text;
    }
}
