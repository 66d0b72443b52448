/*
 * Immutable pair of the NTLM message to send and the scheme, NTLM or Negotiate, whose challenge it
 * answers.
 */
package com.xk72.proxy.http;

import jcifs.ntlmssp.NtlmMessage;

public class NtlmAuthResult {
    private final NtlmMessage ntlmMessage;
    private final String scheme;

    public NtlmAuthResult(NtlmMessage ntlmMessage, String scheme) {
        this.ntlmMessage = ntlmMessage;
        this.scheme = scheme;
    }

    public NtlmMessage getMessage() {
        return ntlmMessage;
    }

    public String getScheme() {
        return scheme;
    }
}
