/*
 * An Icon that can return a variant of itself passed through an ImageFilter.
 */
package com.xk72.swing;

import java.awt.image.ImageFilter;

import javax.swing.Icon;

public interface FilterableIcon extends Icon {
	public Icon filtered(ImageFilter filter);
}
