package com.xk72.charles.gui.lib;

/**
 * Options for UIUtils.configureTreeWithOptions.
 */
public enum TreeOptions {
	/**
	 * The tree uses the configured display font.
	 */
	CustomFont
}
