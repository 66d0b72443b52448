/*
 * Shared header names, methods, schemes, version strings and status codes, used when building and
 * inspecting HTTP messages so that classes don't repeat the literals.
 */
package com.xk72.proxy.http;

public interface HttpConstants
{
    public static final String HTTP_1_0 = "HTTP/1.0";
    public static final String HTTP_1_1 = "HTTP/1.1";
    public static final String HTTP_2_0 = "HTTP/2.0";
    public static final String AUTHORIZATION = "Authorization";
    public static final String PROXY_AUTHORIZATION = "Proxy-Authorization";
    public static final String PROXY_AUTHENTICATE = "Proxy-Authenticate";
    public static final String WWW_AUTHENTICATE = "WWW-Authenticate";
    /**
     * Lower case; the shown callers compare header values against it with equalsIgnoreCase.
     */
    public static final String KEEP_ALIVE = "keep-alive";
    public static final String CLOSE = "close";
    public static final String PROXY_CONNECTION = "Proxy-Connection";
    public static final String CONNECTION = "Connection";
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String OPTIONS = "OPTIONS";
    public static final String GET = "GET";
    public static final String HEAD = "HEAD";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";
    public static final String TRACE = "TRACE";
    public static final String CONNECT = "CONNECT";
    public static final String CHUNKED = "chunked";
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String TRANSFER_ENCODING = "Transfer-Encoding";
    public static final String ACCEPT_ENCODING = "Accept-Encoding";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String HOST = "Host";
    public static final String USER_AGENT = "User-Agent";
    /**
     * Scheme names are lower case. HttpUtils compares them with equals in isHttpScheme and
     * isHttpsScheme, so an upper-case scheme matches neither, while getDefaultPort ignores case.
     */
    public static final String HTTP_SCHEME = "http";
    public static final String HTTPS_SCHEME = "https";
    public static final String WS_SCHEME = "ws";
    public static final String WSS_SCHEME = "wss";

    /**
     * ConnectRemoteConnection treats only 407 as an authentication round with the upstream proxy.
     */
    public static final int STATUS_PROXY_AUTH_REQUIRED = 407;
    /**
     * The reply that marks a CONNECT tunnel as established.
     */
    public static final int STATUS_OK = 200;
    /**
     * HttpUtils.isBodyAllowed treats 304, 204, 205 and every 1xx status as carrying no body.
     */
    public static final int STATUS_NOT_MODIFIED = 304;
    public static final int STATUS_NO_CONTENT = 204;
    public static final int STATUS_RESET_CONTENT = 205;
    public static final int STATUS_CONTINUE = 100;
    public static final int STATUS_SWITCHING_PROTOCOLS = 101;
    public static final String LOCATION = "Location";
}
