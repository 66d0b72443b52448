package com.xk72.charles.gui.find;

import javax.swing.JCheckBox;

/**
 * A check box in the small size variant, for the dialog's option rows.
 */
class MyCompactCheckBox extends JCheckBox {

    MyCompactCheckBox(String text) {
        super(text);
        // Only look and feels that read this client property draw the smaller size.
        putClientProperty("JComponent.sizeVariant", "small");
    }
}
