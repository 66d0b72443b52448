package com.xk72.charles.gui.lib;

/**
 * Told, when a prompt with a "don't show again" check box closes, whether the box was ticked.
 */
public interface PromptCallback {

	public void onConfirmed(boolean selected);
}
