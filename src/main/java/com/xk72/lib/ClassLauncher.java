/*
 * Runs a named class's main or run method through a given class loader, and getLoader builds one
 * shared child-first loader from the context loader on first use. runMain swaps in the thread's
 * context loader only for the call, and both methods unwrap reflective exceptions so callers see
 * the invoked code's own failure.
 */
package com.xk72.lib;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;

/**
 * Utility class for invoking classes in a custom class loader.
 */
public class ClassLauncher {
    private static ClassLoader wrappedLoader;

    /**
     * Built on the first call and cached afterwards; a context loader that is not a URLClassLoader
     * is cached as is.
     */
    public static ClassLoader getLoader() {
        if (wrappedLoader == null) {
            ClassLoader parent = Thread.currentThread().getContextClassLoader();
            if (parent instanceof URLClassLoader) parent = new ChildFirstClassLoader((URLClassLoader) parent);
            wrappedLoader = parent;
        }
        return wrappedLoader;
    }

    public static void runMain(String className, String[] args, ClassLoader classLoader) throws Throwable {
        // Sets the context class loader for the thread while invoking the requested main method. The previous loader is restored
        // on completion.
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
            Class clazz = classLoader.loadClass(className);
            Method method = clazz.getMethod("main", new Class[]{String[].class});
            try {
                method.invoke(null, new Object[]{args});
            } catch (InvocationTargetException ex) {
                // Rethrows what main itself threw, not the reflection wrapper.
                throw ex.getTargetException();
            }
        } finally {
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
    }

    public static void runInstance(String className, ClassLoader classLoader) throws Throwable {
        Class clazz = classLoader.loadClass(className);
        // The class needs an accessible no-argument constructor and a public no-argument run
        // method.
        Object instance = clazz.getDeclaredConstructor().newInstance();
        Method method = clazz.getMethod("run", (Class[]) null);
        try {
            method.invoke(instance, (Object[]) null);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}
