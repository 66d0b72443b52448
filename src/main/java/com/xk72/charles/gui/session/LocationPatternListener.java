/*
 * Callback interface run after a LocationPatternManager replaces its pattern configuration.
 */
package com.xk72.charles.gui.session;

public interface LocationPatternListener {

    public void locationPatternsChanged();

}
