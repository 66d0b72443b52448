package com.xk72.util.css;

/**
 * What SimpleFormatter is reading: a selector, a media rule, a property name or a value.
 */
enum Type {
    SELECTOR,
    MEDIA,
    PROPERTY,
    VALUE
}
