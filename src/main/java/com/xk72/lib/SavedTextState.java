/*
 * Keeps an enclosing element's text buffer and pending-space flag during a child element.
 */
package com.xk72.lib;

class SavedTextState {
    public StringBuffer savedText;
    public boolean savedSpace;

    public SavedTextState(StringBuffer savedText, boolean savedSpace) {
        this.savedText = savedText;
        this.savedSpace = savedSpace;
    }
}
