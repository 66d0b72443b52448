package com.xk72.amf;

/**
 * An AMF value that is shown with a blank value.
 */
public interface AMFBlankValue extends AMFValue {
}
