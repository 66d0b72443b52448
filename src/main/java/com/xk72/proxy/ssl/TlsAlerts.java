/*
 * Static table of TLS alert codes with their protocol names and readable descriptions, searched
 * linearly by name or by code. SSLHttpProxyHandler uses findByName to turn the alert name in a
 * handshake exception message into a code and description. Each lookup returns the first match or
 * null.
 */
package com.xk72.proxy.ssl;

public class TlsAlerts {

    /**
     * Codes are the standard TLS alert description values; code 0 has an empty description. The
     * _RESERVED entries mark values compliant peers must not send. Names must match exactly, case
     * included, because findByName uses equals.
     */
    private static TlsAlert[] ALERTS = new TlsAlert[]{
            new TlsAlert((byte) 0, "close_notify", ""),
            new TlsAlert((byte) 10, "unexpected_message", "An inappropriate message was received"),
            new TlsAlert((byte) 20, "bad_record_mac", "A record was received with an incorrect MAC or the TLSCiphertext was padded incorrectly"),
            new TlsAlert((byte) 21, "decryption_failed_RESERVED", "MUST NOT BE SENT BY COMPLIANT IMPLEMENTATIONS"),
            new TlsAlert((byte) 22, "record_overflow", "A TLSCiphertext record exceeded the maximum allowed size"),
            new TlsAlert((byte) 30, "decompression_failure", "The decompression function received improper input"),
            new TlsAlert((byte) 40, "handshake_failure", "Unable to negotiate an acceptable set of security parameters, this probably means there are no cipher suites in common"),
            new TlsAlert((byte) 41, "no_certificate_RESERVED", "MUST NOT BE SENT BY COMPLIANT IMPLEMENTATIONS"),
            new TlsAlert((byte) 42, "bad_certificate", "The certificate was corrupt, had the wrong name, or was otherwise not acceptable"),
            new TlsAlert((byte) 43, "unsupported_certificate", "The certificate was not of a supported type"),
            new TlsAlert((byte) 44, "certificate_revoked", "The certificate has been revoked"),
            new TlsAlert((byte) 45, "certificate_expired", "The certificate is not currently valid"),
            new TlsAlert((byte) 46, "certificate_unknown", "An unknown issue occurred processing the certificate"),
            new TlsAlert((byte) 47, "illegal_parameter", "A field in the handshake was outside of the valid range"),
            new TlsAlert((byte) 48, "unknown_ca", "CA certificate could not be matched with a known, trusted CA"),
            new TlsAlert((byte) 49, "access_denied", "When access control was applied the certificate was rejected"),
            new TlsAlert((byte) 50, "decode_error", "A message could not be decoded because some field was out of range"),
            new TlsAlert((byte) 51, "decrypt_error", "A handshake cryptographic operation failed"),
            new TlsAlert((byte) 60, "export_restriction_RESERVED", "MUST NOT BE SENT BY COMPLIANT IMPLEMENTATIONS"),
            new TlsAlert((byte) 70, "protocol_version", "The TLS protocol version proposed by the client is not supported by the server"),
            new TlsAlert((byte) 71, "insufficient_security", "The server requires cipher suites more secure than those proposed by the client"),
            new TlsAlert((byte) 80, "internal_error", "An internal error occurred while processing"),
            new TlsAlert((byte) 90, "user_canceled", "The handshake was canceled for some reason unrelated to a protocol failure"),
            new TlsAlert((byte) 100, "no_renegotiation", "Request for renegotiation rejected"),
            new TlsAlert((byte) 110, "unsupported_extension", "The extended server hello contained an extension not supported by the client"),
            };

    /**
     * Exact, case-sensitive match. A null name, or any name missing from the table, returns null;
     * for example "handshake_failure" gives code 40, but "Handshake_Failure" gives null.
     */
    public static TlsAlert findByName(String name) {
        for (TlsAlert alert : ALERTS) {
            if (alert.name.equals(name)) {
                return alert;
            }
        }
        return null;
    }

    /**
     * Compares the signed byte, and every listed code is below 128. For example (byte) 48 finds
     * unknown_ca, while an unlisted code such as 1 gives null.
     */
    public static TlsAlert findByCode(byte code) {
        for (TlsAlert alert : ALERTS) {
            if (alert.code == code) {
                return alert;
            }
        }
        return null;
    }
}
