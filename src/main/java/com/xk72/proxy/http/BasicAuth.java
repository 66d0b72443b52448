/*
 * Detects a Basic proxy challenge in response headers, and adds a Basic Proxy-Authorization header
 * built from the credentials configured for a host.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.AuthScheme;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAuthHost;

import java.util.Base64;

public class BasicAuth implements HttpConstants {
    public static final String BASIC_SCHEME = "Basic";

    /**
     * Matches the scheme prefix of any Proxy-Authenticate value without regard to case; a missing
     * header gives false.
     */
    public static boolean hasBasicChallenge(Fields headers) {
        String challenge[] = headers.getFieldValues("Proxy-Authenticate");
        if (challenge == null) {
            return false;
        }
        for (String line : challenge) {
            if (line.toUpperCase().startsWith(BasicAuth.BASIC_SCHEME.toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds nothing unless the host's scheme requires authentication; the credential is
     * username:password in Base64, so user "a" with password "b" gives "Basic YTpi".
     */
    public static void addBasicAuthorization(ProxyAuthHost authHost, String host, Fields requestFields) {
        AuthScheme authScheme = authHost.getAuthScheme(host);
        if (authScheme.isRequiresAuthentication()) {
            String authZ = authScheme.getUsername() + ":" + authScheme.getPassword();
            requestFields.addField("Proxy-Authorization",
                    BasicAuth.BASIC_SCHEME + " " + Base64.getEncoder().encodeToString(authZ.getBytes()));
        }
    }
}
