package com.xk72.amf;

/**
 * A scalar AMF value, which an editor may replace with a value of another simple type.
 */
public abstract class AMFSimpleValue implements AMFTypedValue {
}
