package com.xk72.proxy.http;

public class HttpUtils
{

    public HttpUtils()
    {
        super();
    }

    /**
     * Returns true if the body should be parsed for the provided response. HTTP divides all
     * messages into those that have a body and those that do not have a body, using a fixed list of server status codes.
     */
    public static boolean isBodyAllowed(int status, String method)
    {
        return status != HttpConstants.STATUS_NOT_MODIFIED && status != HttpConstants.STATUS_NO_CONTENT &&
            status != HttpConstants.STATUS_RESET_CONTENT && (status / 100) != 1 && !HttpConstants.HEAD.equalsIgnoreCase(method);
    }

    public static boolean isBodyMethod(String method)
    {
        return HttpConstants.POST.equalsIgnoreCase(method) || HttpConstants.PUT.equalsIgnoreCase(method);
    }

    /**
     * ws and wss share the defaults of http and https; any other scheme throws.
     */
    public static int getDefaultPort(String protocol)
        throws UnsupportedProtocolException
    {
        if (HttpConstants.HTTP_SCHEME.equalsIgnoreCase(protocol) || HttpConstants.WS_SCHEME.equalsIgnoreCase(protocol))
            return 80;
        else if (HttpConstants.HTTPS_SCHEME.equalsIgnoreCase(protocol) || HttpConstants.WSS_SCHEME.equalsIgnoreCase(protocol))
            return 443;
        throw new UnsupportedProtocolException(protocol);
    }

    /**
     * Unknown schemes have no default port, so this returns false for them instead of throwing.
     */
    public static boolean isDefaultPort(int port, String protocol)
    {
        try
        {
            return port == getDefaultPort(protocol);
        } catch (UnsupportedProtocolException e)
        {
            return false;
        }
    }

    /**
     * Case-sensitive, unlike getDefaultPort.
     */
    public static boolean isHttpScheme(String p)
    {
        return HttpConstants.HTTP_SCHEME.equals(p) || HttpConstants.WS_SCHEME.equals(p);
    }

    public static boolean isHttpsScheme(String p)
    {
        return HttpConstants.HTTPS_SCHEME.equals(p) || HttpConstants.WSS_SCHEME.equals(p);
    }

    /**
     * A scheme other than http, https, ws or wss.
     */
    public static class UnsupportedProtocolException extends Exception
    {
        public UnsupportedProtocolException(String protocol)
        {
            super(protocol);
        }
    }
}
