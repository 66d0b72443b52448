package com.xk72.util;

/**
 * An object whose clone is public, so lists of them can be copied (ObjectUtils.cloneAll).
 */
public interface Copyable extends Cloneable {

    /**
     * Redeclared public without throws, so callers need not catch CloneNotSupportedException.
     */
    Object clone();
}
