package com.xk72.charles.config;

import java.beans.PropertyChangeListener;

/**
 * A part of the saved settings. It is initialised once loaded and reports changes to its
 * properties.
 */
public interface Configuration {

    /**
     * Called with the whole configuration after loading or import, before the section replaces the
     * current one.
     */
    void init(CharlesConfiguration configuration);

    void addPropertyChangeListener(PropertyChangeListener listener);

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
