/*
 * Represents an HTTP message head: a request line or status line, plus the header fields kept by
 * Fields. read peeks at the incoming bytes with FirstLineValidator and pushes them back, then
 * reads and parses the first line, and reads the fields only after that. Parsed RequestLine and
 * StatusLine objects are cached and dropped whenever the first line changes. Setters build
 * request, CONNECT and status lines, and write emits the line and fields only when a first line is
 * present.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.Fields;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.LineReader;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HTTP header handling class.
 */
public class HttpFields extends Fields implements Cloneable
{
    private static final long serialVersionUID = 801536825957185047L;
    /**
     * Null means there is no valid first line; isEmpty and write rely on this.
     */
    private String firstLine;

    /**
     * Parse caches, filled lazily and cleared by setFirstLine, reset and read.
     */
    private transient StatusLine statusLine;

    private transient RequestLine requestLine;

    /**
     * -1 means not set; read and reset both return these values to -1.
     */
    private transient long rawSize = -1L;
    private transient long receiveTime = -1L;
    /**
     * Upper bound, in bytes, for the start-line peek in looksLikeHeaders.
     */
    private static final int MAX_HTTP_FIRSTLINE_SIZE = 32768;

    private static final Logger LOGGER = Logger.getLogger(
        "com.xk72.proxy.http.HttpFields");

    public HttpFields()
    {
    }

    public void setRawSize(long rawSize)
    {
        this.rawSize = rawSize;
    }

    public long getRawSize()
    {
        return rawSize;
    }

    public void setReceiveTime(long receiveTime)
    {
        this.receiveTime = receiveTime;
    }

    public long getReceiveTime()
    {
        return receiveTime;
    }

    /**
     * Restores only the values writeObject stored; the transient caches are rebuilt on demand from
     * firstLine.
     */
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream oin)
        throws IOException, ClassNotFoundException
    {
        fieldNames = (ArrayList<String>) oin.readObject();
        fieldValues = (ArrayList<String>) oin.readObject();
        firstLine = (String) oin.readObject();
    }

    /**
     * Writes the names, values and first line in the order readObject reads them back, so changing
     * one method requires changing the other.
     */
    private void writeObject(ObjectOutputStream oout)
        throws IOException
    {
        oout.writeObject(fieldNames);
        oout.writeObject(fieldValues);
        oout.writeObject(firstLine);
    }

    public void reset()
    {
        super.reset();
        firstLine = null;
        requestLine = null;
        statusLine = null;
        rawSize = -1;
        receiveTime = -1;
    }

    /**
     *
     * @param stream
     * @param request
     * @throws IOException
     */
    public void read(LineReader stream, boolean request)
        throws IOException
    {
        // State from a previous message is cleared first, so a failed read cannot leave a stale
        // first line behind.
        firstLine = null;
        requestLine = null;
        statusLine = null;
        rawSize = -1;
        receiveTime = -1;

        // Header fields are read only after a valid first line. Otherwise the inherited fields are
        // cleared and isEmpty reports true.
        if (readFirstLine(stream, request))
            super.read(stream, request);
        else
            super.reset();
    }

    /**
     *
     * @param stream
     * @param request
     * @return true if request line or status line have been read
     * @throws IOException
     */
    protected boolean readFirstLine(LineReader stream, boolean request)
        throws IOException
    {
        // Check the start of the stream to see if it looks like an HTTP request or
        // response. If it does not, firstLine is set to null.
        // Empty lines before the first line are skipped.

        if (!looksLikeHeaders(stream, request))
            return firstLine != null;

        // When called from read, the early return above yields false, because read has already set
        // firstLine to null. Reaching this point means the peeked bytes looked like a start line
        // or the stream had ended; an immediate EOF throws.
        firstLine = stream.readLineRaw();

        if (firstLine == null)
            throw new EOFException("EOF reading HTTP headers");
        // stripLineEnding is used here only for the emptiness test, and blank lines are discarded
        // until a non-empty line or EOF.
        while (HttpInputStream.stripLineEnding(firstLine).length() == 0)
        {
            // skip empty lines
            firstLine = stream.readLineRaw();
            if (firstLine == null)
                throw new EOFException("EOF reading HTTP headers");
        }
        // The check looks for HTTP/ anywhere in the line, so both request lines and status lines
        // pass.
        if (firstLine.indexOf("HTTP/") == -1)
        {
            // don't know what this is
            firstLine = null;
        } else
        {
            // strip the line ending characters
            firstLine = HttpInputStream.stripLineEnding(firstLine);
        }

        // Parsing caches the RequestLine or StatusLine. A line that fails to parse, including a
        // null one, sets firstLine to null, so the message counts as empty.
        try
        {
            if (request)
                parseRequestLine();
            else
                parseStatusLine();
        } catch (HttpFieldsException ex)
        {
            firstLine = null;
        }

        return firstLine != null;
    }

    /**
     * Quick check whether the stream looks like an HTTP message, looking at the bytes as they come and stopping at
     * the first violation of the start-line grammar for requests and responses. The bytes read are pushed back.
     */
    private boolean looksLikeHeaders(LineReader stream, boolean request)
        throws IOException
    {
        byte[] buf = new byte[128];
        int size = 0;
        try
        {
            while (true)
            {
                int read = stream.read(buf, size, buf.length - size);
                // If the stream ends before any bytes arrive, readFirstLine's readLineRaw then
                // gets null and throws EOFException.
                if (read < 0)
                    // Stream ended already. The reading code will figure out what to do.
                    return true;
                size += read;
                final Boolean result = FirstLineValidator.checkFirstLine(request, buf, 0, size);
                if (Boolean.TRUE.equals(result))
                    return true;
                if (Boolean.FALSE.equals(result))
                    return false;

                // A full buffer with no verdict yet is doubled: 128, 256, and so on up to 32768.
                // At 32768 the stream is rejected instead of growing further.
                if (size == buf.length)
                {
                    if (size == MAX_HTTP_FIRSTLINE_SIZE)
                        // not valid for us
                        return false;
                    byte[] old = buf;
                    buf = new byte[old.length * 2];
                    System.arraycopy(old, 0, buf, 0, size);
                }
            }
        } finally
        {
            // Every peeked byte is pushed back whatever the outcome, including on an exception, so
            // the line reading that follows sees the stream from its start.
            stream.unread(buf, 0, size);
        }
    }

    protected void write(ByteArrayOutputStream out)
        throws IOException
    {
        // An empty message writes nothing at all, not even its header fields.
        if (!isEmpty())
        {
            writeFirstLine(out);
            super.write(out);
        }
    }

    public boolean isEmpty()
    {
        return firstLine == null;
    }

    protected void writeFirstLine(ByteArrayOutputStream out)
        throws IOException
    {
        out.write(HttpInputStream.toLatin1Bytes(firstLine));
        out.write(crlfBytes);
    }

    public String getFirstLine()
    {
        return firstLine;
    }

    public void setFirstLine(String newValue)
    {
        firstLine = newValue;
        requestLine = null;
        statusLine = null;
    }

    private RequestLine parseRequestLine()
        throws HttpFieldsException
    {
        if (requestLine == null)
        {
            requestLine = new RequestLine(firstLine);
        }

        return requestLine;
    }

    private StatusLine parseStatusLine()
        throws HttpFieldsException
    {
        if (statusLine == null)
            statusLine = new StatusLine(firstLine);

        return statusLine;
    }

    public String getRequestMethod()
        throws HttpFieldsException
    {
        return parseRequestLine().getMethod();
    }

    public String getRequestString()
        throws HttpFieldsException
    {
        return parseRequestLine().getUri();
    }

    public String getRequestProtocolVersion()
        throws HttpFieldsException
    {
        return parseRequestLine().getVersion();
    }

    public String getResponseProtocolVersion()
        throws HttpFieldsException
    {
        return parseStatusLine().getVersion();
    }

    /**
     * Returns -1 instead of throwing when there is no first line or the line does not parse as a
     * status line, for example a request line.
     */
    public int getResponseStatus()
    {
        try
        {
            return parseStatusLine().getStatusCode();
        } catch (HttpFieldsException ex)
        {
            return -1;
        }
    }

    public void setResponseStatus(int status, String reasonPhrase)
    {
        setResponseStatus(null, status, reasonPhrase);
    }

    public void setResponseStatus(String protocolVersion, int status, String reasonPhrase)
    {
        // The version falls back to the current status line's version, then to HTTP/1.1 when none
        // parses. For example, (null, 200, "OK") on "HTTP/1.0 404 Not Found" gives "HTTP/1.0 200
        // OK".
        String version = protocolVersion;
        if (version == null)
            try
            {
                version = getResponseProtocolVersion();
            } catch (HttpFieldsException ex)
            {
                version = HttpConstants.HTTP_1_1;
            }

        if (reasonPhrase != null)
            setFirstLine(version + " " + status + " " + reasonPhrase);
        else
            setFirstLine(version + " " + status);
    }

    public void setConnect(String toHost, int toPort, String protocolVersion)
    {
        String version = protocolVersion;
        if (version == null)
            try
            {
                version = getRequestProtocolVersion();
            } catch (HttpFieldsException e)
            {
                version = HttpConstants.HTTP_1_1;
            }

        // A negative port becomes 443, so ("host", -1, null) on an empty message gives "CONNECT
        // host:443 HTTP/1.1".
        setFirstLine("CONNECT " + toHost + ":" + (toPort < 0 ? 443 : toPort) + " " + version);
    }

    /**
     * Set request fields.  If absolute is true, sets the request target
     * to the absolute form protocol://host[:port]path, otherwise just uses the path.
     */
    public void setRequestFields(String method, String protocol, String host, int port, String path, String protocolVersion, boolean absolute)
    {
        String version = protocolVersion;
        if (version == null)
            try
            {
                version = getRequestProtocolVersion();
            } catch (HttpFieldsException e)
            {
                version = HttpConstants.HTTP_1_1;
            }

        if (absolute)
            setFirstLine(method + " " + protocol + "://" + host + (port < 0 ? "" : ":" + port) + path +
                " " + version);
        else
            setFirstLine(method + " " + path + " " + version);
    }

    public String getResponseStatusDescription()
        throws HttpFieldsException
    {
        return parseStatusLine().getReasonPhrase();
    }

    /**
     * Gets the HTTP version that follows the last "HTTP/" in firstLine.
     * Returns <code>-1</code> if no HTTP version is found or it cannot be parsed.
     */
    public double getHttpVersion()
    {
        if (firstLine != null)
        {
            // Works on either kind of line: "GET /x HTTP/1.1" and "HTTP/1.1 200 OK" both yield
            // 1.1, taking the text after HTTP/ up to the next space or the end of the line.
            int i = firstLine.lastIndexOf("HTTP/");
            if (i != -1)
            {
                int middle = firstLine.indexOf(' ', i);
                try
                {
                    if (middle != -1)
                        return Double.parseDouble(firstLine.substring(i + 5, middle));
                    else
                        return Double.parseDouble(firstLine.substring(i + 5));

                } catch (NumberFormatException e)
                {
                    // An unparsable version is logged as a warning and falls through to -1.
                    LOGGER.log(Level.WARNING, e.toString(), e);
                }
            }
        }
        return -1D;
    }

    /**
     * Copies the first line and the header fields.
     */
    @Override
    public HttpFields clone()
    {
        // Built with the constructor rather than super.clone, so rawSize and receiveTime start at
        // -1 and the caches are rebuilt on first use. The lists are new, but their strings are
        // shared.
        final HttpFields results = new HttpFields();
        results.firstLine = firstLine;
        results.fieldNames = new ArrayList<String>(fieldNames);
        results.fieldValues = new ArrayList<String>(fieldValues);
        return results;
    }
}
