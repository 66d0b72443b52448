/*
 * Reads an HTTP Archive (HAR) JSON file in one streaming pass with a NullableJsonReader and adds
 * one Transaction per element of "log"/"entries" to the given session, or to a new one. Each read
 * method consumes exactly the object or array at the reader's position and skips unknown keys with
 * skipValue, so the caller stays aligned on the next name. Keys may arrive in any order. A "time"
 * seen before "startedDateTime" is held until the start is known, and the send/wait/receive
 * timings are applied only after the whole entry is read. Request and response headers are rebuilt
 * after their objects close, so a first line, status line or HTTP/2 pseudo-header order can be
 * formed from the method, path, version and status.
 */
package com.xk72.charles.export;

import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonToken;
import com.xk72.charles.lib.AbstractFormBodyBuilder;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.lib.FormRequestBody;
import com.xk72.charles.lib.PathUtils;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.charles.lib.multipart.MultipartBody;
import com.xk72.charles.lib.multipart.MultipartEncoder;
import com.xk72.charles.lib.multipart.MultipartNameValue;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.lib.NullableJsonReader;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Date;

/**
 * Imports the entries of an HTTP Archive (HAR) file into a session.
 */
public class HarImporter implements SessionImporter
{
    /**
     * Fallback pattern for parseDate when ISO offset parsing fails; the Z letter accepts numeric
     * offsets without a colon, such as +0000.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    @Override
    public Session importSession(File file, Session session) throws IOException
    {
        // A null session means a fresh one is returned; otherwise the imported entries are
        // appended to the caller's session.
        if (session == null)
        {
            session = new Session();
        }

        // try-with-resources closes the reader and the file stream even when parsing throws; the
        // file is always decoded as UTF-8.
        try (NullableJsonReader reader = new NullableJsonReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
        {
            reader.beginObject();
            while (reader.hasNext())
            {
                final String name = reader.nextName();
                if ("log".equals(name))
                {
                    readLog(reader, session);

                } else
                {
                    // Any other top-level key is skipped as a whole value, so the next nextName
                    // call lands on a name again.
                    reader.skipValue();
                }
            }
            reader.endObject();

            return session;
        }
    }

    private void readLog(NullableJsonReader reader, Session session) throws IOException
    {
        reader.beginObject();
        while (reader.hasNext())
        {
            final String name = reader.nextName();
            if ("version".equals(name))
            {
                reader.skipValue();

            } else if ("creator".equals(name))
            {
                // The creator object is consumed, but nothing from it is stored.
                readCreator(reader);

            } else if ("entries".equals(name))
            {
                readEntries(reader, session);

            } else
            {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Each array element becomes one transaction, added to the session in array order.
     */
    private void readEntries(NullableJsonReader reader, Session session) throws IOException
    {
        reader.beginArray();
        while (reader.hasNext())
        {
            readEntry(reader, session);
        }
        reader.endArray();
    }

    private void readEntry(NullableJsonReader reader, Session session) throws IOException
    {
        // Every imported entry starts as COMPLETE; a "_charlesStatus" inside the response can
        // later replace or clear this.
        final Transaction transaction = new Transaction();
        transaction.setStatus(ProxyEventStatus.COMPLETE);

        // Timings are held until the entry's object closes, because applying them needs the start
        // and end times, which may come after "timings" in the object.
        HarTimings timings = null;
        Long duration = null;

        reader.beginObject();
        while (reader.hasNext())
        {
            final String name = reader.nextName();
            if ("startedDateTime".equals(name))
            {
                try
                {
                    // The request begin time is set equal to the start time. A ParseException is
                    // rewrapped as the unchecked JsonParseException, so a bad date aborts the
                    // whole import.
                    transaction.setStartTime(parseDate(reader.nextString()));
                    transaction.setRequestBeginTime(transaction.getStartTime());

                } catch (ParseException e)
                {
                    throw new JsonParseException(e.getMessage(), e);
                }
                // This covers "time" arriving before "startedDateTime": for example, a start of T
                // ms and a held duration of 250 give an end time of T+250.
                if (duration != null)
                {
                    transaction.setEndTime(new Date(transaction.getStartTime().getTime() + duration));
                }

            } else if ("time".equals(name))
            {
                // HAR times are fractional milliseconds and are rounded to the nearest whole one,
                // so 12.6 becomes 13.
                final long harDuration = Math.round(reader.nextDouble());
                if (transaction.getStartTime() != null)
                {
                    transaction.setEndTime(new Date(transaction.getStartTime().getTime() + harDuration));

                } else
                {
                    // the start time isn't known yet, so keep the duration until it is
                    duration = harDuration;
                }

            } else if ("request".equals(name))
            {
                readRequest(reader, transaction);

            } else if ("response".equals(name))
            {
                readResponse(reader, transaction);

            } else if ("serverIPAddress".equals(name))
            {
                // A literal IP address is parsed without a lookup. A host name is resolved, and a
                // failure throws UnknownHostException, an IOException that ends the import.
                transaction.setRemoteAddress(InetAddress.getByName(reader.nextString()));

            } else if ("comment".equals(name))
            {
                // Entry comments and response comments are both appended to the same notes.
                transaction.appendNotes(reader.nextString());

            } else if ("timings".equals(name))
            {
                timings = readTimings(reader, transaction);

            } else
            {
                reader.skipValue();
            }
        }
        reader.endObject();

        // This is applied after all keys are read, so it sees the start and end times whatever
        // order the keys came in.
        if (timings != null)
        {
            // derive the request and response times from the timings
            timings.applyTimings(transaction);
        }

        session.addTransaction(transaction);
    }

    private Date parseDate(String dateValue) throws ParseException
    {
        try
        {
            // First this tries ISO-8601 with an offset, such as fractional seconds and a "+01:00"
            // style offset.
            return Date.from(OffsetDateTime.parse(dateValue).toInstant());

        } catch (DateTimeParseException e)
        {
            try
            {
                // A fresh SimpleDateFormat is built per call. DateFormat.parse(String) may stop
                // before the end of the text, so trailing characters can be ignored.
                return new SimpleDateFormat(DATE_PATTERN).parse(dateValue);

            } catch (ParseException e2)
            {
                // When both parsers fail, the message from the ISO attempt is reported, with error
                // offset 0.
                throw new ParseException(e.getMessage(), 0);
            }
        }
    }

    /**
     * Stores dns, connect and ssl directly on the transaction. Send, wait and receive are only
     * returned in a HarTimings, because they need the entry's start and end times.
     */
    private HarTimings readTimings(NullableJsonReader reader, Transaction transaction) throws IOException
    {
        Long sendDuration = null;
        Long waitDuration = null;
        Long receiveDuration = null;

        reader.beginObject();
        while (reader.hasNext())
        {
            String name = reader.nextName();
            if ("dns".equals(name))
            {
                transaction.setDnsDuration(readDuration(reader));

            } else if ("connect".equals(name))
            {
                transaction.setConnectDuration(readDuration(reader));

            } else if ("ssl".equals(name))
            {
                transaction.setSslDuration(readDuration(reader));

            } else if ("send".equals(name))
            {
                sendDuration = readDuration(reader);

            } else if ("wait".equals(name))
            {
                waitDuration = readDuration(reader);

            } else if ("receive".equals(name))
            {
                receiveDuration = readDuration(reader);

            } else
            {
                reader.skipValue();
            }
        }
        reader.endObject();

        // In HAR the connect time includes the SSL time, so the SSL part is removed: connect 120
        // and ssl 80 leave a connect duration of 40. This needs both values to be present and not
        // -1.
        if (transaction.getConnectDuration() != null && transaction.getSslDuration() != null)
        {
            transaction.setConnectDuration(transaction.getConnectDuration() - transaction.getSslDuration());
        }

        return new HarTimings(sendDuration, waitDuration, receiveDuration);
    }

    private Long readDuration(NullableJsonReader reader) throws IOException
    {
        // Values are rounded before the check, so -1.2 and -0.6 both round to -1 and yield null,
        // which is HAR's marker for a timing that does not apply.
        final long value = Math.round(reader.nextDouble());
        return (value == -1 ? null : value);
    }

    private void readRequest(NullableJsonReader reader, Transaction transaction) throws IOException
    {
        // The normalized version is kept locally, because the header rebuild after the loop needs
        // it.
        String protocolVersion = null;

        reader.beginObject();
        while (reader.hasNext())
        {
            String name = reader.nextName();
            if ("method".equals(name))
            {
                transaction.setMethod(reader.nextStringOrNull());

            } else if ("headers".equals(name))
            {
                transaction.setRequestHeader(readHeaders(reader));

            } else if ("headersSize".equals(name))
            {
                // A missing or negative size falls back to -1 and leaves the transaction's size
                // untouched, since -1 means unknown in HAR.
                final int value = reader.nextIntOrDefault(-1);
                if (value >= 0)
                {
                    transaction.setRequestHeaderSize(value);
                }

            } else if ("bodySize".equals(name))
            {
                final int value = reader.nextIntOrDefault(-1);
                if (value >= 0)
                {
                    transaction.setRequestSize(value);
                }

            } else if ("url".equals(name))
            {
                transaction.setURL(UrlUtil.toURL(reader.nextString()));

            } else if ("httpVersion".equals(name))
            {
                // The version is stored on the transaction as well, where readResponse falls back
                // to it when the response gives none.
                protocolVersion = normalizeHttpVersion(reader.nextStringOrNull());
                transaction.setProtocolVersion(protocolVersion);

            } else if ("queryString".equals(name))
            {
                transaction.setQuery(readQueryString(reader));

            } else if ("postData".equals(name))
            {
                readPostData(reader, transaction);

            } else
            {
                reader.skipValue();
            }
        }
        reader.endObject();

        // The headers are rebuilt only when the method, file and request headers are all known;
        // otherwise they stay as plain Fields with no first line.
        if (transaction.getMethod() != null && transaction.getFile() != null && transaction.getRequestHeader() != null)
        {
            // save the original request headers
            final Fields originalHeaders = transaction.getRequestHeader();

            // headers were specified, so the firstLine of this has to be manually reconstructed
            final HttpFields headers;

            // For HTTP/2 there is no text first line. Pseudo-headers (names starting with ':') are
            // copied first, then the rest, each group in its original order: [host, :method,
            // :path] becomes [:method, :path, host].
            if ("HTTP/2.0".equalsIgnoreCase(protocolVersion))
            {
                headers = new Http2Fields();

                for (int i = 0; i < originalHeaders.getFieldCount(); i++)
                {
                    final String fieldName = originalHeaders.getFieldName(i);
                    if (fieldName.startsWith(":"))
                    {
                        headers.addField(fieldName, originalHeaders.getFieldValue(i));
                    }
                }
                for (int i = 0; i < originalHeaders.getFieldCount(); i++)
                {
                    final String fieldName = originalHeaders.getFieldName(i);
                    if (!fieldName.startsWith(":"))
                    {
                        headers.addField(fieldName, originalHeaders.getFieldValue(i));
                    }
                }
            } else
            {
                // default to HTTP/1.1 if no protocol version was specified
                headers = new HttpFields();
                // The header fields are copied, and then a first line is set, such as "GET
                // /index.html HTTP/1.1".
                headers.concat(originalHeaders);
                final String httpVersion = (protocolVersion == null ? "HTTP/1.1" : protocolVersion);
                headers.setFirstLine(transaction.getMethod() + " " + transaction.getFile() + " " + httpVersion);
            }
            transaction.setRequestHeader(headers);
        }
    }

    /**
     * Maps the three known versions, in any letter case, to their upper-case form, so "http/1.1"
     * becomes "HTTP/1.1". Anything else, including null, "h2" or "HTTP/3", is returned unchanged,
     * so "h2" never takes the HTTP/2 header path.
     */
    private String normalizeHttpVersion(String protocolVersion)
    {
        if ("HTTP/1.0".equalsIgnoreCase(protocolVersion))
        {
            return "HTTP/1.0";

        } else if ("HTTP/1.1".equalsIgnoreCase(protocolVersion))
        {
            return "HTTP/1.1";

        } else if ("HTTP/2.0".equalsIgnoreCase(protocolVersion))
        {
            return "HTTP/2.0";

        } else
        {
            return protocolVersion;
        }
    }

    private void readResponse(NullableJsonReader reader, Transaction transaction) throws IOException
    {
        // A status of -1 and a null statusText mean "not given"; they decide below whether an
        // HTTP/1 status line can be built.
        int status = -1;
        String statusText = null;
        String protocolVersion = null;

        reader.beginObject();
        while (reader.hasNext())
        {
            String name = reader.nextName();
            if ("_charlesStatus".equals(name))
            {
                final String statusValue = reader.nextStringOrNull();
                if (statusValue != null)
                {
                    try
                    {
                        // The value is first tried as a ProxyEventStatus constant name, then as a
                        // status description. If both fail, the first IllegalArgumentException
                        // propagates and ends the import.
                        transaction.setStatus(ProxyEventStatus.valueOf(statusValue));

                    } catch (IllegalArgumentException e)
                    {
                        try {
                            transaction.setStatus(Transaction.parseStatusDescription(statusValue));
                        } catch (IllegalArgumentException e1) {
                            throw e;
                        }
                    }
                } else
                {
                    // An explicit JSON null clears the COMPLETE status set in readEntry.
                    transaction.setStatus(null);
                }
            } else if ("status".equals(name))
            {
                status = reader.nextIntOrDefault(-1);

            } else if ("statusText".equals(name))
            {
                // A null statusText is consumed but left null, which later prevents the HTTP/1
                // status line from being rebuilt.
                if (reader.peek() == JsonToken.NULL)
                {
                    // skip
                    reader.nextNull();
                } else
                {
                    statusText = reader.nextString();
                }
            } else if ("httpVersion".equals(name))
            {
                protocolVersion = normalizeHttpVersion(reader.nextString());

            } else if ("headers".equals(name))
            {
                transaction.setResponseHeader(readHeaders(reader));

            } else if ("headersSize".equals(name))
            {
                final int value = reader.nextIntOrDefault(-1);
                if (value >= 0)
                {
                    transaction.setResponseHeaderSize(value);
                }

            } else if ("bodySize".equals(name))
            {
                final int value = reader.nextIntOrDefault(-1);
                if (value >= 0)
                {
                    transaction.setResponseSize(value);
                }

            } else if ("content".equals(name))
            {
                readContent(reader, transaction);

            } else if ("comment".equals(name))
            {
                transaction.appendNotes(reader.nextString());

            } else if ("_error".equals(name))
            {
                // A null error is consumed and the loop moves to the next key without recording an
                // exception.
                if (reader.peek() == JsonToken.NULL)
                {
                    reader.nextNull();
                    continue;
                }
                String error = reader.nextString();
                // The error text is wrapped in an exception and attached to the transaction, so
                // the imported entry carries its failure.
                transaction.setException(new ImportedTransactionErrorException(error));

            } else
            {
                reader.skipValue();
            }
        }
        reader.endObject();

        // The request's version is used only if the request object came before the response in the
        // entry; otherwise this stays null.
        if (protocolVersion == null)
        {
            protocolVersion = transaction.getProtocolVersion();
        }

        if (transaction.getResponseHeader() != null)
        {
            // save the original response headers
            final Fields originalHeaders = transaction.getResponseHeader();

            // For HTTP/2, pseudo-headers come first. A plain "status" header whose integer equals
            // the response status is promoted to ":status": with status 200, "status: 200" becomes
            // ":status: 200".
            if ("HTTP/2.0".equalsIgnoreCase(protocolVersion))
            {
                boolean hasStatusHeader = false;
                final HttpFields headers = new Http2Fields();
                for (int i = 0; i < originalHeaders.getFieldCount(); i++)
                {
                    final String fieldName = originalHeaders.getFieldName(i);
                    if (fieldName.startsWith(":"))
                    {
                        headers.addField(fieldName, originalHeaders.getFieldValue(i));

                    } else if ("status".equals(fieldName))
                    {
                        final String fieldValue = originalHeaders.getFieldValue(i);
                        // A non-numeric or null value throws and is swallowed here; that header
                        // then stays as an ordinary field in the second pass.
                        try
                        {
                            if (Integer.parseInt(fieldValue) == status)
                            {
                                hasStatusHeader = true;
                                headers.addField(":status", fieldValue);
                            }
                        } catch (RuntimeException e)
                        {
                        }
                    }
                }
                // In the second pass the remaining headers follow the pseudo-headers, leaving out
                // ones already copied. A "status" header is left out only when it was promoted.
                for (int i = 0; i < originalHeaders.getFieldCount(); i++)
                {
                    final String fieldName = originalHeaders.getFieldName(i);
                    if (fieldName.startsWith(":"))
                    {
                        // already added
                    } else if ((hasStatusHeader && fieldName.equals("status")))
                    {
                        // already added
                    } else
                    {
                        headers.addField(fieldName, originalHeaders.getFieldValue(i));
                    }
                }
                transaction.setResponseHeader(headers);

            } else if (status != -1 && statusText != null)
            {
                // headers were specified, so the firstLine of this has to be manually reconstructed
                final HttpFields headers = new HttpFields();
                // An HTTP/1 status line is rebuilt only when both the code and the text are known;
                // otherwise the original Fields stay without a status line.
                headers.concat(originalHeaders);
                // A null version defaults to HTTP/1.1, so a null version, 404 and "Not Found" give
                // an HTTP/1.1 404 status.
                headers.setResponseStatus(
                        (protocolVersion == null ? "HTTP/1.1" : protocolVersion),
                        status,
                        statusText);
                transaction.setResponseHeader(headers);
            }
        }
    }

    /**
     * Both "params" and "text" replace the request body, so when both appear, the key read last
     * wins.
     */
    private void readPostData(NullableJsonReader reader, Transaction transaction) throws IOException
    {
        reader.beginObject();
        while (reader.hasNext())
        {
            final String name = reader.nextName();
            if ("params".equals(name))
            {
                // The body starts as a form builder and is swapped for a multipart encoder at the
                // first parameter that has a fileName or contentType.
                AbstractFormBodyBuilder requestBuilder = new FormRequestBody();
                reader.beginArray();
                while (reader.hasNext())
                {
                    {
                        String paramName = null;
                        String paramValue = null;
                        String paramFileName = null;
                        String paramContentType = null;

                        reader.beginObject();
                        while (reader.hasNext())
                        {
                            final String paramProperty = reader.nextName();
                            if ("name".equals(paramProperty))
                            {
                                paramName = reader.nextStringOrNull();

                            } else if ("value".equals(paramProperty))
                            {
                                paramValue = reader.nextString();

                            } else if ("fileName".equals(paramProperty))
                            {
                                paramFileName = reader.nextString();

                            } else if ("contentType".equals(paramProperty))
                            {
                                paramContentType = reader.nextString();

                            } else
                            {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();

                        if (paramFileName != null || paramContentType != null)
                        {
                            final MultipartEncoder multipartBuilder;
                            if (requestBuilder instanceof MultipartEncoder)
                            {
                                multipartBuilder = (MultipartEncoder) requestBuilder;

                            } else
                            {
                                // Parameters collected so far are carried into the encoder so they
                                // are not lost. The boundary is taken from the request headers
                                // only if "headers" was read before "postData".
                                multipartBuilder = new MultipartEncoder();
                                if (transaction.getRequestHeader() != null)
                                {
                                    multipartBuilder.setBoundary(
                                            MultipartBody.parseBoundary(transaction.getRequestHeader()));
                                }
                                multipartBuilder.addValues(requestBuilder.getValues());
                                requestBuilder = multipartBuilder;
                            }
                            byte[] bytes;
                            // Values that are not text/plain are tried as Base64 first. A value
                            // that fails to decode, such as "hello world" with its space, is
                            // encoded as text instead. A content type like "text/plain;
                            // charset=..." also passes the startsWith test.
                            if (paramContentType != null && !paramContentType.startsWith("text/plain"))
                            {
                                // the value has the possibility of being Base64 encoded
                                try
                                {
                                    bytes = Base64.getDecoder().decode(paramValue);

                                } catch (IllegalArgumentException e)
                                {
                                    // try the un-encoded value
                                    bytes = encodeBody(paramValue, paramContentType);
                                }
                            } else
                            {
                                bytes = encodeBody(paramValue, paramContentType);
                            }
                            multipartBuilder.addValue(
                                    new MultipartNameValue(paramName, bytes, paramContentType, baseName(paramFileName)));

                        } else
                        {
                            // The cast selects the Object overload of addParameter.
                            requestBuilder.addParameter(paramName, (Object) paramValue);
                        }
                    }
                }
                reader.endArray();
                // The body bytes are produced once, after every parameter has been added.
                transaction.setRequestBody(requestBuilder.toBytes());
                transaction.setRequestBodyDecoded(true);

            } else if ("text".equals(name))
            {
                // Raw text is always stored as UTF-8, whatever charset the HAR declares.
                transaction.setRequestBody(reader.nextString().getBytes("UTF-8"));
                transaction.setRequestBodyDecoded(true);

            } else
            {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Uses the charset parameter of the content type when present, so "text/plain;
     * charset=ISO-8859-1" encodes as ISO-8859-1. An unknown or illegal charset name falls back to
     * UTF-8 without error.
     */
    private byte[] encodeBody(final String string, final String contentType)
    {
        Charset charset = StandardCharsets.UTF_8;
        final String charsetValue = ContentTypes.parseCharset(contentType);
        if (charsetValue != null)
        {
            try
            {
                charset = Charset.forName(charsetValue);
            } catch (Exception e)
            {

            }
        }
        return string.getBytes(charset);
    }

    /**
     * Strips everything up to the last '/'. Only when no '/' is present does it try the last '\\',
     * then the last ':'. So "/tmp/a.txt" and "C:\\dir\\a.txt" give "a.txt", "C:a.txt" gives
     * "a.txt", "a\\b/c" gives "c", and null gives null.
     */
    public static String baseName(final String path)
    {
        if (path == null)
        {
            return null;

        } else
        {
            int p;
            p = path.lastIndexOf('/');
            if (p != -1)
            {
                return path.substring(p + 1);

            } else
            {
                // the partial file name might contain a Windows path
                p = path.lastIndexOf('\\');
                if (p != -1)
                {
                    return path.substring(p + 1);

                } else
                {
                    // otherwise strip anything up to a ':' separator
                    p = path.lastIndexOf(':');
                    if (p != -1)
                    {
                        return path.substring(p + 1);

                    } else
                    {
                        return path;
                    }
                }
            }
        }
    }

    /**
     * Only "text" and "encoding" are read. A missing text leaves the response body unset and not
     * marked decoded.
     */
    private void readContent(NullableJsonReader reader, Transaction transaction) throws IOException
    {
        String text = null;
        String encoding = null;

        reader.beginObject();
        while (reader.hasNext())
        {
            final String name = reader.nextName();
            if ("text".equals(name))
            {
                text = reader.nextString();

            } else if ("encoding".equals(name))
            {
                encoding = reader.nextString();

            } else
            {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (text != null)
        {
            // Only the exact lower-case "base64" triggers decoding, and invalid Base64 throws
            // IllegalArgumentException out of the import. Any other encoding is stored as UTF-8
            // bytes.
            if ("base64".equals(encoding))
            {
                transaction.setResponseBody(Base64.getDecoder().decode(text));

            } else
            {
                transaction.setResponseBody(text.getBytes("UTF-8"));
            }
            transaction.setResponseBodyDecoded(true);
        }
    }

    /**
     * Joins the pairs as encoded name=value separated by '&' and removes the trailing '&', so
     * [a=1, b=2] gives "a=1&b=2". An empty array gives null rather than an empty string.
     */
    private String readQueryString(NullableJsonReader reader) throws IOException
    {
        final StringBuilder sb = new StringBuilder();

        reader.beginArray();
        while (reader.hasNext())
        {
            String paramName = null;
            String paramValue = null;

            reader.beginObject();
            while (reader.hasNext())
            {
                final String name = reader.nextName();
                if ("name".equals(name))
                {
                    paramName = reader.nextString();

                } else if ("value".equals(name))
                {
                    paramValue = reader.nextString();

                } else
                {
                    reader.skipValue();
                }
            }
            reader.endObject();

            sb.append(PathUtils.encode(paramName));
            sb.append('=');
            sb.append(PathUtils.encode(paramValue));
            sb.append('&');
        }
        reader.endArray();

        if (sb.length() > 0)
        {
            sb.setLength(sb.length() - 1);
            return sb.toString();

        } else
        {
            return null;
        }
    }

    /**
     * Each header object is added with addField in array order. Entries without a name are
     * dropped, while a missing value is passed on as null.
     */
    private Fields readHeaders(NullableJsonReader reader) throws IOException
    {
        final Fields fields = new Fields();

        reader.beginArray();
        while (reader.hasNext())
        {
            String name = null;
            String value = null;

            reader.beginObject();
            while (reader.hasNext())
            {
                final String headerField = reader.nextName();
                if ("name".equals(headerField))
                {
                    name = reader.nextString();

                } else if ("value".equals(headerField))
                {
                    value = reader.nextString();

                } else
                {
                    reader.skipValue();
                }

            }
            reader.endObject();

            if (name != null)
            {
                fields.addField(name, value);
            }
        }
        reader.endArray();

        return fields;
    }

    /**
     * Every creator property is skipped; this method only consumes the object so the reader stays
     * aligned.
     */
    private void readCreator(NullableJsonReader reader) throws IOException
    {
        reader.beginObject();
        while (reader.hasNext())
        {
            final String creatorProperty = reader.nextName();
            if ("name".equals(creatorProperty))
            {
                reader.skipValue();

            } else if ("version".equals(creatorProperty))
            {
                reader.skipValue();

            } else
            {
                reader.skipValue();
            }
        }
        reader.endObject();
    }
}
