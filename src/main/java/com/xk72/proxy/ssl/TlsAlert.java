/*
 * Immutable value pairing an alert's byte code with its protocol name and a readable description
 * used in handshake failure messages.
 */
package com.xk72.proxy.ssl;

public class TlsAlert {

    public final byte code;
    public final String name;
    public final String description;

    public TlsAlert(byte code, String name, String description) {
        this.code = code;
        this.name = name;
        this.description = description;
    }
}
