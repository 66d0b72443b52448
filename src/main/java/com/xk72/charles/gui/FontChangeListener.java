/*
 * Reapplies the editor font when the user interface configuration changes, reading the font name
 * and size from the configuration object carried as the event's new value.
 */
package com.xk72.charles.gui;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.util.ObjectUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class FontChangeListener implements PropertyChangeListener {
    final FrameInitializer initializer;

    FontChangeListener(FrameInitializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        final UserInterfaceConfiguration configuration = (UserInterfaceConfiguration) evt.getNewValue();

        String displayFont = configuration.getDisplayFont();
        Integer displayFontSize = configuration.getDisplayFontSize();
        // The update is skipped only when the name is null and the size equals Integer.MAX_VALUE.
        // Any other pair is applied, including a null name with a real size.
        if (!ObjectUtils.equalsNullSafe(null, displayFont) || !ObjectUtils.equalsNullSafe(Integer.MAX_VALUE, displayFontSize)) {
            UIUtils.applyEditorFont(displayFont, displayFontSize);
        }
    }
}
