/*
 * Reuses the currently installed look and feel's defaults, but gives every font resource one
 * shared 11-point plain font and makes labels bold; the other overrides only identify it.
 */
package com.xk72.charles.gui;

import java.awt.Font;
import java.util.Enumeration;

import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class CharlesLookAndFeel extends LookAndFeel {
    @Override
    public String getDescription() {
        return "Look and Feel for Charles";
    }

    @Override
    public String getID() {
        return "charles";
    }

    @Override
    public String getName() {
        return "Charles Look and Feel";
    }

    @Override
    public UIDefaults getDefaults() {
        UIDefaults uiDefaults = (UIDefaults)UIManager.getLookAndFeelDefaults().clone();
        FontUIResource fontUIResource = new FontUIResource("Arial,Sans-serif", Font.PLAIN, 11);
        Enumeration<?> enumeration = uiDefaults.keys();
        while (enumeration.hasMoreElements()) {
            Object object = enumeration.nextElement();
            if (uiDefaults.get(object) instanceof FontUIResource) {
                uiDefaults.put(object, fontUIResource);
            }
        }

        // Runs after the loop so that labels end up in bold dialog font rather than the shared
        // plain one.
        uiDefaults.put("Label.font", new FontUIResource(Font.DIALOG, Font.BOLD, 11));
        return uiDefaults;
    }

    @Override
    public boolean isNativeLookAndFeel() {
        return false;
    }

    @Override
    public boolean isSupportedLookAndFeel() {
        return true;
    }
}
