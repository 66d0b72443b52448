package com.xk72.amf;

/**
 * A scalar AMF value that can be edited as text. Subclasses have a constructor taking that text.
 */
public abstract class AMFEditableValue extends AMFSimpleValue {
}
