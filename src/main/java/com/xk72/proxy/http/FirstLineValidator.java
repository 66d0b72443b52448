package com.xk72.proxy.http;

import java.nio.charset.StandardCharsets;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/** Class to determine if the contents for an InputStream fit the beginning of an HTTP request or response. */
public class FirstLineValidator
{
    private static final byte[] HTTP_PREFIX = "HTTP/".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] TOKEN_SPECIALS = "()<>@,;:\\\"/[]?={}".getBytes(StandardCharsets.ISO_8859_1);

    /**
     * Validates a byte array for HTTP first-line validation.
     *
     * @param isRequest true if you're looking at a request (from the client), false if it's a response (from the server).
     * You should know per connection instance (client or server socket) whether you expect to receive requests or
     * responses, as of an unupgraded HTTP connection.
     * @return 3 possible results:
     * • TRUE means the bytes look good.
     * • FALSE means the bytes don't look like a valid HTTP start line.
     * • null means we have a good hint that we're close to a match, but one of the tokens is partially received and
     * we can't confirm either way.
     */
    public static Boolean checkFirstLine(boolean isRequest, byte[] buf, int off, int len)
    {
        int bufEnd = off + len;
        int i = skipLineBreaks(buf, off, len);
        if (i >= bufEnd)
            return null;

        int tokenEnd = findTokenEnd(buf, i, bufEnd);
        // A first token followed directly by a line break can never be a valid start line.
        if (tokenEnd < bufEnd && (buf[tokenEnd] == '\n' || buf[tokenEnd] == '\r'))
            return FALSE; // single token on its line

        /*
            The request method is a token: one or more printable US-ASCII characters (33 - 126)
            other than the separators ( ) < > @ , ; : \ " / [ ] ? = { } SP HT.
        */

        if (isRequest)
        {
            for (int p = i; p < tokenEnd; ++p)
                if (!isTokenChar(buf[p]))
                    return FALSE;

            // Rejects an empty method, for example a line that starts with a space, but only when
            // the token end lies inside the buffer.
            if (tokenEnd < bufEnd && ((tokenEnd - i) == 0))
                return FALSE;
        }
        else // response
        {
            if (!matchesHttpVersion(buf, bufEnd, i, tokenEnd))
                return FALSE;
        }
        //
        // then anything else after spaces
        i = tokenEnd + 1;
        i = skipSpaces(buf, i, bufEnd);
        if (i >= bufEnd)
            return null;

        tokenEnd = findTokenEnd(buf, i, bufEnd);
        if (isRequest)
        {
            if (tokenEnd < bufEnd && (buf[tokenEnd] == '\n' || buf[tokenEnd] == '\r'))
                return FALSE; // only two tokens

            if (tokenEnd < bufEnd && ((tokenEnd - i) == 0))
                return FALSE;

            i = tokenEnd + 1;
            i = skipSpaces(buf, i, bufEnd);
            if (i >= bufEnd)
                return null;

            tokenEnd = findTokenEnd(buf, i, bufEnd);
            if (isRequest)
            {
                if (!matchesHttpVersion(buf, bufEnd, i, tokenEnd))
                    return FALSE;
                if (tokenEnd < bufEnd)
                {
                    if (buf[tokenEnd] == '\n' || buf[tokenEnd] == '\r')
                        return TRUE;    // line ends after the version

                    return FALSE;                                     // more tokens follow
                }
                return null;    // version token not yet complete
            }
        }
        else // response
        {
            // Status codes are exactly three digits. Fewer digits are rejected only once the token
            // is complete, since more may still arrive.
            int codeLength = tokenEnd - i;
            if (codeLength > 3)
                return FALSE; // http code too long.

            if (tokenEnd < bufEnd && codeLength < 3)
                return FALSE; // http code too short.

            for (int k = i; k < tokenEnd; ++k)
                if (!isDigit(buf[k]))
                    return FALSE;

            // A complete code followed later by a line break is accepted even if the reason phrase
            // is not checked.
            if (codeLength == 3 && containsLineBreak(buf, tokenEnd, bufEnd))
                return TRUE;
        }

        return null;
    }

    private static boolean containsLineBreak(byte[] buf, int i, int bufEnd)
    {
        for (int j = i; j < bufEnd; ++j)
            if (buf[j] == '\n' || buf[j] == '\r')
                return true;
        return false;
    }

    /**
     * Checks the prefix byte by byte, so partial input such as "HT" still passes. Once complete,
     * the token must be at least 8 bytes, as in "HTTP/1.1".
     */
    private static boolean matchesHttpVersion(byte[] buf, int bufEnd, int i, int tokenEnd)
    {
        for (int j = i; j < tokenEnd; ++j)
        {
            int k = j - i; // relative version index
            if (k < HTTP_PREFIX.length)
            {
                // Short-circuit for non-HTTP requests.
                if (buf[j] != HTTP_PREFIX[k])
                    return false;
            } else if (!isDigit(buf[j]) && (buf[j] != '.'))
                return false;
        }

        if (tokenEnd < bufEnd && (tokenEnd - i) < 8) // very short version
            return false;

        return true;
    }

    private static int findTokenEnd(byte[] buf, int i, int bufEnd)
    {
        while (i < bufEnd)
        {
            if (buf[i] == ' ' || buf[i] == '\t' || buf[i] == '\n' || buf[i] == '\r')
                return i;
            i++;
        }
        return i;
    }

    private static int skipSpaces(byte[] buf, int i, int bufEnd)
    {
        while (i < bufEnd)
        {
            if (buf[i] != ' ' && buf[i] != '\t')
                break;
            i++;
        }
        return i;
    }

    private static int skipLineBreaks(byte[] buf, int off, int len)
    {
        int i = off;
        while (i < off + len)
        {
            if (buf[i] != '\n' && buf[i] != '\r')
                break;
            i++;
        }
        return i;
    }

    private static boolean isDigit(byte b)
    {
        return b >= '0' && b <= '9';
    }

    private static boolean isTokenChar(byte c)
    {
        if (c < 33)
            return false;
        if (c > 126)
            return false;

        for (byte s: TOKEN_SPECIALS)
            if (c == s)
                return false;
        return true;
    }
}
