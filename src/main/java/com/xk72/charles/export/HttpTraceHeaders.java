/*
 * Defines string constants for the field names of an HTTP trace record, plus one version value.
 * The names cover request and response headers and bodies and their decoded forms, header and body
 * sizes, start, end, request and response times, DNS and connect durations, client and remote
 * addresses, and the host, port, file, protocol and method of the request. Every member is a
 * public static final String, so the class holds no state and needs no instance.
 */
package com.xk72.charles.export;

public class HttpTraceHeaders {

    public static final String generator = "Generator";

    /**
     * Unlike the hyphenated field names around it, this constant holds a dotted number.
     */
    public static final String version = "1.0";

    public static final String traceVersion = "HTTP-Trace-Version";
    public static final String responseBody = "Response-Body";
    public static final String requestBody = "Request-Body";
    public static final String responseHeader = "Response-Header";
    public static final String requestHeader = "Request-Header";
    /**
     * These are keys separate from Request-Body and Response-Body, with distinct strings, so a
     * decoded body and a raw body can be told apart.
     */
    public static final String responseBodyDecoded = "Response-Body-Decoded";
    public static final String requestBodyDecoded = "Request-Body-Decoded";
    public static final String exception = "Exception";
    /**
     * The size keys pair with the body and header keys above: one per direction for the header and
     * one for the body.
     */
    public static final String responseBodySize = "Response-Body-Size";
    public static final String requestBodySize = "Request-Body-Size";
    public static final String responseHeaderSize = "Response-Header-Size";
    public static final String requestHeaderSize = "Request-Header-Size";
    public static final String endTime = "End-Time";
    public static final String dnsDuration = "DNS-Duration";
    public static final String connectDuration = "Connect-Duration";
    public static final String requestBeginTime = "Request-Begin-Time";
    public static final String requestTime = "Request-Time";
    public static final String responseTime = "Response-Time";
    public static final String startTime = "Start-Time";
    public static final String clientAddress = "Client-Address";
    public static final String remoteAddress = "Remote-Address";
    public static final String file = "File";
    public static final String port = "Port";
    public static final String host = "Host";
    public static final String protocol = "Protocol";
    public static final String protocolVersion = "Protocol-Version";
    public static final String method = "Method";

}
