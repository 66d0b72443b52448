/*
 * Loads icons from classpath resources under /icons/<set>/ and caches them. loadIcon picks the
 * "treebold" set when AquaAppearance reports a dark appearance for the component, otherwise
 * "tree". getIcon tries PNG before GIF. When MacOSManager reports macOS unavailable, a matching
 * @2x resource is merged with the base image into a multi-resolution image. loadIcon and getIcon
 * are synchronized on the class, which guards the unsynchronized HashMap cache.
 */
package com.xk72.charles.gui.lib;

import com.renleto.ImageUtils;
import com.xk72.charles.macos.MacOSManager;

import java.awt.Toolkit;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class IconLoader {

    /**
     * Brightened grayscale at a 50 percent gray level, shared by every disabled icon.
     */
    private static final GrayFilter disabledFilter = new GrayFilter(true, 50);

    /**
     * Keyed by icon name concatenated with set name. Only successful loads are stored, so a
     * missing icon is searched for again on every call.
     */
    private static Map<String, ImageIcon> iconCache = new HashMap<String, ImageIcon>();

    public synchronized static ImageIcon loadIcon(String iconName, JComponent component)
    {
        if (AquaAppearance.isDark(component)) {
            return getIcon(iconName, "treebold");
        } else {
            return getIcon(iconName, "tree");
        }
    }

    public synchronized static ImageIcon getIcon(String iconName, String iconSet)
    {
        ImageIcon icon = iconCache.get(iconName + iconSet);
        if (icon != null) return icon;

        // A GIF is tried only when no PNG resource exists. If both are missing, the method returns
        // null and nothing is cached.
        icon = IconLoader.loadIconFile(iconName, iconSet, "png");
        if (icon == null) {
            icon = IconLoader.loadIconFile(iconName, iconSet, "gif");
        }

        if (icon != null) {
            iconCache.put(iconName + iconSet, icon);
        }

        return icon;
    }

    private static ImageIcon loadIconFile(String iconName, String iconSet, String extension)
    {
        return loadResourceIcon("/icons/" + iconSet + "/" + iconName + "." + extension);
    }

    private static String toRetinaPath(String path) {
        int dotPos = path.lastIndexOf('.');
        if (dotPos != -1) {
            return path.substring(0, dotPos) + "@2x" + path.substring(dotPos);
        }

        return path + "@2x";
    }

    private static boolean isMacOs() {
        return MacOSManager.isMacOSAvailable();
    }

    private static ImageIcon loadResourceIcon(String iconResource)
    {
        final URL url = IconLoader.class.getResource(iconResource);
        if (url != null) {
            // On macOS the plain icon is returned with no @2x lookup.
            if (!isMacOs()) {
                String retinaPath = toRetinaPath(iconResource);
                final URL retinaUrl = IconLoader.class.getResource(retinaPath);

                if (retinaUrl != null) {
                    java.awt.Image multiResImage = ImageUtils.toMultiResolutionImage(
                            Toolkit.getDefaultToolkit().getImage(url),
                            Toolkit.getDefaultToolkit().getImage(retinaUrl));

                    return new ImageIcon(multiResImage);
                }
            }

            return new ImageIcon(url);
        }
        return null;

    }

    /**
     * Returns a disabled icon (typically a reduced-brightness icon) for UI elements which are disabled.
     *
     * @param icon an Icon, which must be instance of ImageIcon
     * @return a disabled icon or <code>null</code> if the supplied icon is not an <code>ImageIcon</code>.
     */
    public static Icon getDisabledIcon(Icon icon) {
        if (!(icon instanceof ImageIcon)) {
            return null;
        }

        // The image is filtered again on each call; the result is not cached.
        return new ImageIcon(ImageUtils.filterImage(((ImageIcon) icon).getImage(), disabledFilter));
    }
}
