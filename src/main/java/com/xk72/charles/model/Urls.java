package com.xk72.charles.model;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.proxy.http.HttpUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Writes transaction and header URLs in one form, so that they can be compared: the scheme's
 * default port and any fragment are left out.
 */
public class Urls {

    public static String urlOf(Transaction t) {
        if (t.getProtocol() == null || t.getHost() == null) {
            throw new IllegalArgumentException("Transaction has no URL: " + t);
        }
        return format(t.getProtocol(), t.getHost(), t.getPort(), t.getFile());
    }

    public static String parseUrl(String url) throws MalformedURLException {
        URL u = UrlUtil.toURL(url);
        // URL.getFile gives the path and query without the fragment, and getPort gives -1 when no
        // port was written.
        return format(u.getProtocol(), u.getHost(), u.getPort(), u.getFile());
    }

    private static String format(String protocol, String host, int port, String file) {
        StringBuilder sb = new StringBuilder();
        sb.append(protocol.toLowerCase()).append("://").append(host.toLowerCase());
        if (port != -1 && !HttpUtils.isDefaultPort(port, protocol)) {
            sb.append(':').append(port);
        }
        // Only the scheme and host are lowercased; the path is kept as it is, and an empty one
        // becomes "/".
        sb.append(file == null || file.isEmpty() ? "/" : file);
        return sb.toString();
    }
}
