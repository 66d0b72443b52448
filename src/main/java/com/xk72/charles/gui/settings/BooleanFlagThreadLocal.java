/*
 * Gives each thread its own one-element boolean array, created on first access and initially
 * holding false.
 */
package com.xk72.charles.gui.settings;

class BooleanFlagThreadLocal
        extends ThreadLocal<boolean[]> {
    protected boolean[] createFlags() {
        return new boolean[1];
    }

    @Override
    protected boolean[] initialValue() {
        return createFlags();
    }
}
