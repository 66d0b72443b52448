/*
 * Implemented by model objects that can report the Transaction they originate from.
 */
package com.xk72.charles.model;

public interface HasSource {
    Transaction getSource();
}
