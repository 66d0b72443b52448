package com.xk72.lib;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A class loader that copies the URLs and parent of another URL class loader, and tries to load classes and resources
 * from its own URLs before delegating to the parent. Jetty ALPN classes are left to the default delegation.
 */
public class ChildFirstClassLoader extends URLClassLoader {
    /**
     * Shares the wrapped loader's parent but not the wrapped loader itself, so classes the wrapped
     * loader already defined are not reused.
     */
    public ChildFirstClassLoader(URLClassLoader wrapped) {
        super(wrapped.getURLs(), wrapped.getParent());
    }

    /**
     * Synchronized so two threads cannot both call findClass for the same name, which would define
     * the class twice.
     */
    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (shouldLoadLocally(name)) {
            Class existing = super.findLoadedClass(name);
            if (existing == null) {
                try {
                    // The result is discarded: findClass defines the class here, and the
                    // super.loadClass call below then finds it already loaded instead of asking
                    // the parent.
                    findClass(name);
                } catch (ClassNotFoundException ignore) {
                    // continue to parent loader
                }
            }
        }
        return super.loadClass(name, resolve);
    }

    private boolean shouldLoadLocally(String name) {
        return !name.startsWith("org.eclipse.jetty.alpn.");
    }

    /**
     * Own URLs are searched before the parent chain, matching the class lookup order.
     */
    @Override
    public URL getResource(String name) {
        URL result = super.findResource(name);
        if (result != null) return result;
        return super.getResource(name);
    }
}
