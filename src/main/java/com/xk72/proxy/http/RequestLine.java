/*
 * Splits a request line on whitespace into method, target and version. Throws HttpFieldsException
 * when the line is null or has fewer than two tokens.
 */
package com.xk72.proxy.http;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class RequestLine
{
    private String method;
    private String uri;
    private String version;

    public RequestLine(String firstLine)
        throws HttpFieldsException
    {
        if (firstLine == null)
            throw new HttpFieldsException("Invalid first line in request");

        StringTokenizer tokens = new StringTokenizer(firstLine);

        try
        {
            method = tokens.nextToken();

            uri = tokens.nextToken();
            // With only two tokens the second is taken as the version and the target becomes
            // empty, so "GET HTTP/1.0" gives method GET, uri "" and version HTTP/1.0. Tokens after
            // the third are ignored.
            if (tokens.hasMoreTokens())
            {
                version = tokens.nextToken();
            } else
            {
                version = uri;
                uri = "";
            }
        } catch (NoSuchElementException ex)
        {
            throw new HttpFieldsException(
                "Invalid first line in request: " + firstLine);
        }
    }

    public String getMethod()
    {
        return method;
    }

    public String getUri()
    {
        return uri;
    }

    public String getVersion()
    {
        return version;
    }

    @Override
    public String toString()
    {
        // Leaves out the target and its space when the target is empty, which reproduces the
        // two-token form.
        return method + " " + uri + (uri.length() > 0 ? " " : "") + version;
    }
}
