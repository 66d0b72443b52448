/*
 * Declares a label and a description string for an implementing object.
 */
package com.xk72.charles.model;

public interface Labelled {
    String getLabel();
    String getDescription();
}
