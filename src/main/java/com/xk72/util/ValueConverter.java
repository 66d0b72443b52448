package com.xk72.util;

import com.thoughtworks.xstream.converters.SingleValueConverter;

import java.util.logging.Level;

/**
 * Saves a logging level by its name and reads back the standard level of that name, rather than
 * copying the level's fields into a new object.
 */
class ValueConverter implements SingleValueConverter {

    @Override
    public boolean canConvert(Class type) {
        // A null type is refused, and subclasses of Level match too.
        return type != null && Level.class.isAssignableFrom(type);
    }

    @Override
    public String toString(Object obj) {
        return ((Level) obj).getName();
    }

    @Override
    public Object fromString(String str) {
        // Level.parse also accepts a number and throws IllegalArgumentException for an unknown
        // name.
        return Level.parse(str);
    }
}
