/*
 * Reads the "Aqua.appearance" client property of a Swing component to tell whether it is dark or
 * high contrast and to fetch its color map, and lets callers listen for changes to that property.
 * Each query looks up a no-argument method by name on the property's runtime class and calls it
 * reflectively. A null property, a missing method or any exception falls back to false or null.
 * Listeners are registered only when UIUtils.isAqua() holds, so on other look and feels they are
 * never called.
 */
package com.xk72.charles.gui.lib;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.lang.reflect.Method;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AquaAppearance {

  /**
   * Adds an appearance listener.
   *
   * @param listener the listener
   */
  public static void addAppearanceListener(final JComponent component, final ChangeListener listener) {
    if (!UIUtils.isAqua()) {
      return;
    }

    // The property change is passed on as a ChangeEvent whose source is the component that fired
    // it.
    component.addPropertyChangeListener("Aqua.appearance", event -> fireChange(event, listener));
  }

  private static void fireChange(PropertyChangeEvent event, ChangeListener listener) {
    listener.stateChanged(new ChangeEvent(event.getSource()));
  }

  /**
   * Whether the appearance is dark.
   */
  public static boolean isDark(JComponent component) {
    final Object property = component.getClientProperty("Aqua.appearance");
    if (property != null) {
      try {
        final Method getDarkMode = property.getClass().getMethod("isDark");
        Object dark = getDarkMode.invoke(property);
        // A null or non-Boolean result counts as not dark.
        return Boolean.TRUE.equals(dark);

      } catch (Exception ignore) {
      }
    }

    return false;
  }

  /**
   * Whether high contrast mode is on.
   */
  public static boolean isHighContrast(JComponent component) {
    final Object property = component.getClientProperty("Aqua.appearance");
    if (property != null) {
      try {
        final Method getHighContrast = property.getClass().getMethod("isHighContrast");
        Object dark = getHighContrast.invoke(property);
        return Boolean.TRUE.equals(dark);
      } catch (Exception ignore) {
      }
    }

    return false;
  }

  /**
   * Return the appearance's colors, or null if they are not available.
   */
  public static Map<String, Color> getColors(JComponent component) {
    final Object property = component.getClientProperty("Aqua.appearance");
    if (property != null) {
      try {
        final Method getColors = property.getClass().getMethod("getColors");
        Object colors = getColors.invoke(property);
        // Anything other than a Map yields null; the cast is unchecked, so keys and values are
        // taken to be String and Color.
        return colors instanceof Map ? (Map<String, Color>) colors : null;
      } catch (Exception ignore) {
      }
    }

    return null;
  }
}
