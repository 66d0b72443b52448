/*
 * Callback interface run after HighlightManager replaces its category configuration.
 */
package com.xk72.charles.gui.session;

public interface HighlightListener {
    public void highlightsChanged();
}
