/*
 * Builds the next NTLM handshake message for a proxy that challenged with NTLM or Negotiate, and
 * tests header values for those schemes. buildNtlmResponse takes the first matching
 * Proxy-Authenticate value. A bare scheme gives a jcifs Type1 opening message; a scheme followed
 * by a Base64 token gives a Type3 reply, computed from the decoded Type2 challenge and the
 * configured credentials. The result pairs that message with the scheme it answers.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.AuthScheme;
import com.xk72.proxy.Fields;

import java.io.IOException;
import java.util.Base64;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.NtlmMessage;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

public class NtlmAuthHelper implements HttpConstants {
    public static final String NTLM_SCHEME = "NTLM";
    public static final String NEGOTIATE_SCHEME = "Negotiate";

    /**
     * Shared by all calls; only a level above 2 adds the request-target flag to Type1 messages.
     */
    private static int ntlmFlagLevel = 0;

    public static NtlmAuthResult buildNtlmResponse(Fields headers, AuthScheme authScheme) throws IOException {
        String foundScheme = null;
        String challenge = null;
        String authenticate[] = headers.getFieldValues("Proxy-Authenticate");
        if (authenticate == null) {
            return null;
        }
        // Matching is case-sensitive: the scheme must stand alone or be followed at once by a
        // space, so "NTLMx" is skipped, and the first value that qualifies wins.
        for (String line : authenticate) {
            if (line.startsWith(NTLM_SCHEME)) {
                if (line.length() == NTLM_SCHEME.length()) {
                    foundScheme = NTLM_SCHEME;
                    break;
                } else if (line.indexOf(' ') == NTLM_SCHEME.length()) {
                    foundScheme = NTLM_SCHEME;
                    // The token is everything after the first space, trimmed, so "NTLM  abc" gives
                    // "abc".
                    challenge = line.substring(NTLM_SCHEME.length() + 1).trim();
                    break;
                }
            } else if (line.startsWith(NEGOTIATE_SCHEME)) {
                if (line.length() == NEGOTIATE_SCHEME.length()) {
                    foundScheme = NEGOTIATE_SCHEME;
                    break;
                } else if (line.indexOf(' ') == NEGOTIATE_SCHEME.length()) {
                    foundScheme = NEGOTIATE_SCHEME;
                    challenge = line.substring(NEGOTIATE_SCHEME.length() + 1).trim();
                    break;
                }
            }
        }
        if (foundScheme == null) {
            return null;
        }

        Type2Message type2 = null;
        if (challenge != null) {
            // A token that is not valid Base64 makes the decoder throw IllegalArgumentException.
            type2 = new Type2Message(Base64.getDecoder().decode(challenge));
        }

        NtlmMessage ntlmMessage;
        if (type2 == null) {
            Type1Message type1 = new Type1Message();
            if (ntlmFlagLevel > 2) {
                type1.setFlag(NtlmFlags.NTLMSSP_REQUEST_TARGET, true);
            }
            ntlmMessage = type1;
        } else {
            String domain = authScheme.getDomain();
            String user = authScheme.getUsername();
            String password = authScheme.getPassword();
            // With no domain configured, the user name is split at a backslash, or failing that at
            // a slash, so "D\a/b" gives domain "D" and user "a/b".
            if (user != null && (domain == null || domain.trim().length() == 0)) {
                int domainEndPos = user.indexOf('\\');
                if (domainEndPos == -1) {
                    domainEndPos = user.indexOf('/');
                }
                domain = domainEndPos == -1 ? domain : user.substring(0, domainEndPos);
                user = domainEndPos == -1 ? user : user.substring(domainEndPos + 1);
            }
            // Without a user name no Type3 can be built, so null is returned, as when no challenge
            // is found.
            if (user == null) {
                return null;
            }

            ntlmMessage = new Type3Message(type2, password, domain, user, Type3Message.getDefaultWorkstation(), 0);
        }

        return new NtlmAuthResult(ntlmMessage, foundScheme);
    }

    public static boolean hasNtlmAuthorization(Fields headers) {
        // A missing header gives false.
        String authorization = headers.getField("Proxy-Authorization");
        if (authorization != null) {
            return isNtlmAuthorization(authorization);
        } else {
            return false;
        }
    }

    public static boolean isNtlmAuthorization(String authorization) {
        // Requires the scheme plus a space, while isNtlmChallenge also accepts a bare scheme,
        // since an opening challenge carries no token.
        return authorization.startsWith(NTLM_SCHEME + " ") || authorization.startsWith(NEGOTIATE_SCHEME + " ");
    }

    public static boolean isNtlmChallenge(String challenge) {
        return challenge.startsWith(NTLM_SCHEME) || challenge.startsWith(NEGOTIATE_SCHEME);
    }

    /**
     * Both scans return on the first match, and give false for an empty array.
     */
    public static boolean containsNtlmAuthorization(String[] values) {
        for (String value : values) {
            if (NtlmAuthHelper.isNtlmAuthorization(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsNtlmChallenge(String[] values) {
        for (String value : values) {
            if (NtlmAuthHelper.isNtlmChallenge(value)) {
                return true;
            }
        }
        return false;
    }
}
