package com.xk72.amf;

/**
 * An AMF value that later values may refer to by reference.
 */
public interface AMFReferenceSource extends AMFValue {
}
