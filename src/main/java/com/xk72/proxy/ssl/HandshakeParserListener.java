/*
 * Callback set for a TLS record and handshake parser: record lengths, raw bytes, alerts, handshake
 * start and end, resets, and handshake and extension type codes.
 */
package com.xk72.proxy.ssl;

public interface HandshakeParserListener {

    void onRecordLength(long recordLength);

    void onBytes(byte[] extensionValue);

    void onAlert(byte level, byte description);

    void onHandshakeStart();

    void onReset();

    void onHandshakeEnd();

    void onHandshakeType(int hsb);

    void onExtensionType(int extensionType);
}
