package com.xk72.amf;

/**
 * A value decoded from AMF that has no plain Java equivalent.
 */
public interface AMFValue {
}
