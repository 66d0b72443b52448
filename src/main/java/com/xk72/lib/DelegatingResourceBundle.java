package com.xk72.lib;

import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * A resource bundle that reads its strings from another bundle.
 */
public class DelegatingResourceBundle extends ResourceBundle {

    private final ResourceBundle delegate;

    public DelegatingResourceBundle(ResourceBundle delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Object handleGetObject(String key) {
        // Returns null for a missing key so that ResourceBundle can try the parent bundle or throw
        // MissingResourceException.
        return delegate.containsKey(key) ? delegate.getObject(key) : null;
    }

    @Override
    public Enumeration<String> getKeys() {
        return delegate.getKeys();
    }
}
