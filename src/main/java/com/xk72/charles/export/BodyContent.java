/*
 * Pairs a body's bytes with whether they are already content-decoded.
 */
package com.xk72.charles.export;

class BodyContent {
    byte[] bytes;
    boolean decoded;

    public BodyContent(byte[] bytes, boolean decoded) {
        this.bytes = bytes;
        this.decoded = decoded;
    }
}
