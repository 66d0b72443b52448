/*
 * Finds TerminationImpl by name at run time and calls its static registerTerminateHook with the
 * given check. Any failure, including the class not being present, is logged as SEVERE and not
 * rethrown.
 */
package com.renleto;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registers a termination check through the TerminationImpl class, which is
 * looked up reflectively.
 */
public class Termination {

    private static final Logger log = Logger.getLogger("com.xk72.charles.Termination");

    public static void installTerminateHook(final TerminationCheck terminationCheck) {
        try {
            Class<?> t = Class.forName("com.renleto.TerminationImpl");
            Method m = t.getMethod("registerTerminateHook", TerminationCheck.class);
            // The null receiver works because registerTerminateHook is looked up as a static
            // method.
            m.invoke(null, terminationCheck);
        } catch(Throwable e) {
            // Only the exception's message is logged, without its stack trace.
            log.log(Level.SEVERE, "Failed to register terminate hook: " + e.getMessage());
        }
    }
}
