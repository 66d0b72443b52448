package com.xk72.charles.gui.lib;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.net.URL;

/**
 * Provides support for high DPI (including for
 * Retina displays on Mac OS). 
 */
public class HiDpiSupport {

	private static Boolean hiDpiCache;

	/**
	 * @return true if the display appears to have a higher than standard DPI
	 */
	public static boolean isHiDpi() {
		// The result is cached after the first check, so later display changes are not seen.
		if(hiDpiCache != null)
			return hiDpiCache.booleanValue();
		if(hasScaleField()) {
			hiDpiCache = true;
			return true;
		}
		if(hasScaleXField()) {
			hiDpiCache = true;
			return true;
		}
		hiDpiCache = false;
		return false;
	}

	/**
	 * Reads a private "scale" field of the screen device by reflection; any failure counts as a
	 * normal DPI display.
	 */
	private static boolean hasScaleField() {
		try {
			GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().
					getDefaultScreenDevice().getDefaultConfiguration().getDevice();
			Field scaleField = gd.getClass().getDeclaredField("scale");
			if(scaleField == null)
				return false;
			scaleField.setAccessible(true);
			Object scale = scaleField.get(gd);
			return scale instanceof Integer && ((Integer)scale).intValue() > 1;
		}
		catch(Throwable e) {
			return false;
		}
	}
	
	/**
	 * Same check using a numeric "scaleX" field, where a value above 1.0 counts as high DPI.
	 */
	private static boolean hasScaleXField() {
		try {
			GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().
					getDefaultScreenDevice().getDefaultConfiguration().getDevice();
			Field scaleXField = gd.getClass().getDeclaredField("scaleX");
			if(scaleXField == null)
				return false;
			scaleXField.setAccessible(true);
			Object scaleX = scaleXField.get(gd);
			return scaleX instanceof Number && ((Number)scaleX).doubleValue() > 1.0;
		}
		catch(Throwable e) {
			return false;
		}
	}

	/**
	 * Turn a regular resource name into its "@2x" variant. The "@2x" is
	 * inserted before the extension of the last path element, or appended if
	 * there is no extension.
	 * 
	 * @param resource
	 *            the name of the resource
	 * @return the new name
	 */
	public static String toRetinaName(String resource) {
		int qm = resource.lastIndexOf('/');
		int lastdot = resource.lastIndexOf(".");
		if(lastdot != -1 && lastdot > qm) {
			return resource.substring(0, lastdot) + "@2x" + resource.substring(lastdot);
		}
		else
			return resource + "@2x";
	}

	/**
	 * Load an image from the classpath. In high DPI resolutions the "@2x"
	 * version is used if present. See {@link #toRetinaName(String)}
	 * 
	 * @param resource
	 *            the resource path, resolved relative to this class
	 * @return the image or null if the resource was not found
	 */
	public static Image loadImage(String resource) {
		// Falls back to the plain resource when no "@2x" version exists.
		if(isHiDpi()) {
			String nresource = toRetinaName(resource);
			URL url = HiDpiSupport.class.getResource(nresource);
			if(url != null)
				return Toolkit.getDefaultToolkit().getImage(url);
		}
		URL url = HiDpiSupport.class.getResource(resource);
		if(url != null)
			return Toolkit.getDefaultToolkit().getImage(url);
		return null;
	}

}
