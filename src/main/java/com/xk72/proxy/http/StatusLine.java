/*
 * Splits a status line into version, numeric code and reason phrase. Throws HttpFieldsException
 * when the line is null, lacks an HTTP/ version token or a code, or has a code that is not an
 * integer. HttpFields caches one instance per first line.
 */
package com.xk72.proxy.http;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class StatusLine
{
    private String version;
    private int statusCode;
    private String reasonPhrase;

    public StatusLine(String firstLine)
        throws HttpFieldsException
    {
        if (firstLine == null)
            throw new HttpFieldsException("Invalid first line in response");

        StringTokenizer tokens = new StringTokenizer(firstLine);

        try
        {
            version = tokens.nextToken();

            if (!version.startsWith("HTTP/"))
            {
                throw new HttpFieldsException(
                    "Invalid first line in response: " + firstLine);
            }
            String temp = tokens.nextToken();
            try
            {
                // Any integer is accepted, so "HTTP/1.1 99999 X" parses; no range is checked here.
                statusCode = Integer.parseInt(temp);
            } catch (NumberFormatException ex)
            {
                throw new HttpFieldsException(
                    "Invalid first line in response: " + firstLine);
            }
            // nextToken("") returns the rest of the line, including the separating space, and trim
            // removes it: "HTTP/1.1 404 Not Found" gives "Not Found". Without a phrase,
            // reasonPhrase stays null.
            if (tokens.hasMoreTokens())
                reasonPhrase = tokens.nextToken("").trim();
        } catch (NoSuchElementException ex)
        {
            throw new HttpFieldsException(
                "Invalid first line in response: " + firstLine);
        }
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getVersion()
    {
        return version;
    }

    public String getReasonPhrase()
    {
        return reasonPhrase;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setReasonPhrase(String reasonPhrase)
    {
        this.reasonPhrase = reasonPhrase;
    }

    @Override
    public String toString()
    {
        return version + " " + statusCode + " " + reasonPhrase;
    }
}
