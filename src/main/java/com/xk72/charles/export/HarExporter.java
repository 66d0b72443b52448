/*
 * Serialises collected transactions as an HTTP Archive with gson's streaming JsonWriter.
 * writeSession sorts the transactions by start time and writes the log header and creator, then
 * calls writeEntry for each one; writeEntry delegates to writeRequest, writeResponse and
 * writeTimings. Every helper opens and closes its own object or array, so the begin and end calls
 * must stay balanced or the writer's state breaks. Request and response bodies come from helpers
 * that fall back to the raw bytes when decoding throws.
 */
package com.xk72.charles.export;

import com.google.gson.stream.JsonWriter;
import com.renleto.CharlesContext;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.lib.UrlEncodedParser;
import com.xk72.charles.model.ModelUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionStartTimeComparator;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpFieldsException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Writes an HTTP Archive (HAR 1.2) that HarImporter reads back: one entry per transaction, bodies
 * decoded, with the recording status and error kept in "_charlesStatus" and "_error".
 */
public class HarExporter extends BaseExporter {

    public static final String EXTENSION = "har";

    public static final String DESCRIPTION = "HTTP Archive";

    @Override
    public String getExtension() {
        return EXTENSION;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public void writeSession(TransactionCollector collector, OutputStream out) throws IOException {
        List<Transaction> list = collector.getTransactions();
        Collections.sort(list, new TransactionStartTimeComparator());

        JsonWriter json = new JsonWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        json.setIndent("  ");
        json.beginObject();
        json.name("log").beginObject();
        json.name("version").value("1.2");
        json.name("creator").beginObject();
        json.name("name").value("Web Debugging Proxy");
        // With no CharlesContext instance, the version is the empty string, so the field stays a
        // string.
        json.name("version").value(CharlesContext.getInstance() != null ? CharlesContext.getInstance().getVersionName() : "");
        json.endObject();
        json.name("entries").beginArray();
        for (Transaction t : list) {
            writeEntry(json, t);
        }
        json.endArray();
        json.endObject();
        json.endObject();
        json.flush();
    }

    private void writeEntry(JsonWriter json, Transaction t) throws IOException {
        json.beginObject();
        // A missing start time is written as epoch 0 because DateFormats.formatDate dereferences
        // its argument and would fail on null.
        Date start = t.getStartTime() != null ? t.getStartTime() : new Date(0);
        json.name("startedDateTime").value(DateFormats.formatDate(start));
        json.name("time").value(ModelUtils.computeTotalDuration(t, 0L));
        writeRequest(json, t);
        writeResponse(json, t);
        // An empty cache object is written because the object is expected even though nothing
        // about caching is recorded.
        json.name("cache").beginObject().endObject();
        writeTimings(json, t);
        if (t.getRemoteAddress() != null) {
            json.name("serverIPAddress").value(t.getRemoteAddress().getHostAddress());
        }
        if (t.getNotes() != null) {
            json.name("comment").value(t.getNotes());
        }
        json.endObject();
    }

    private void writeRequest(JsonWriter json, Transaction t) throws IOException {
        json.name("request").beginObject();
        json.name("method").value(t.getMethod());
        json.name("url").value(t.toString());
        json.name("httpVersion").value(t.getProtocolVersion());
        // The cookie array stays empty; cookies still appear among the headers written next.
        json.name("cookies").beginArray().endArray();
        writeHeaders(json, t.getRequestHeader());

        json.name("queryString").beginArray();
        if (t.getQuery() != null) {
            UrlEncodedParser query = new UrlEncodedParser(t.getQuery(), "UTF-8");
            for (int i = 0; i < query.size(); i++) {
                json.beginObject();
                json.name("name").value(query.getName(i));
                // A parameter whose parsed value is null is written with an empty string value.
                json.name("value").value(query.getValue(i) != null ? query.getValue(i) : "");
                json.endObject();
            }
        }
        json.endArray();

        byte[] body = decodedRequestBody(t);
        // postData is written only when there is a body.
        if (body != null) {
            Fields header = t.getRequestHeader();
            json.name("postData").beginObject();
            json.name("mimeType").value(header != null && ContentTypes.getContentType(header) != null ? ContentTypes.getContentType(header) : "");
            // params stays empty; the whole body goes into text.
            json.name("params").beginArray().endArray();
            // HarImporter reads the text back as UTF-8, so a body that names no charset is taken as UTF-8
            String charset = header != null ? ContentTypes.getCharset(header) : null;
            json.name("text").value(ContentTypes.decodeText(charset != null ? charset : "UTF-8", body));
            json.endObject();
        }
        // A header size of zero or less is written as -1, the HAR value for unknown, e.g. 0
        // becomes -1.
        json.name("headersSize").value(t.getRequestHeaderSize() > 0 ? t.getRequestHeaderSize() : -1);
        json.name("bodySize").value(t.getRequestSize());
        json.endObject();
    }

    private void writeResponse(JsonWriter json, Transaction t) throws IOException {
        Fields header = t.getResponseHeader();
        json.name("response").beginObject();
        // The recording status is kept as its enum constant name, or null when there is none.
        json.name("_charlesStatus").value(t.getStatus() != null ? t.getStatus().name() : null);
        json.name("status").value(t.getResponseStatus());
        String statusText = "";
        // Only HttpFields can supply a status description; any other header type, or a failure
        // reading the status line, leaves statusText as "".
        if (header instanceof HttpFields) {
            try {
                String description = ((HttpFields) header).getResponseStatusDescription();
                statusText = description != null ? description : "";
            } catch (HttpFieldsException | RuntimeException e) {
                // no status line
            }
        }
        json.name("statusText").value(statusText);
        String version = t.getResponseProtocolVersion();
        // The response protocol version falls back to the request's, then to "".
        json.name("httpVersion").value(version != null ? version : t.getProtocolVersion() != null ? t.getProtocolVersion() : "");
        json.name("cookies").beginArray().endArray();
        writeHeaders(json, header);

        byte[] body = decodedResponseBody(t);
        json.name("content").beginObject();
        // size is the decoded body length, 0 when there is no body.
        json.name("size").value(body != null ? body.length : 0);
        String contentType = header != null ? ContentTypes.getContentType(header) : null;
        json.name("mimeType").value(contentType != null ? contentType : "");
        if (body != null) {
            // Malformed bytes decode to U+FFFD; for example, a lone 0xFF byte gives U+FFFD, which
            // isBinary flags, and it re-encodes as three bytes, so either check sends that body as
            // base64.
            String text = new String(body, StandardCharsets.UTF_8);
            // text is read back as UTF-8, so anything that would not come back byte for byte goes
            // as base64
            if (!isBinary(text) && Arrays.equals(text.getBytes(StandardCharsets.UTF_8), body)) {
                json.name("text").value(text);
            } else {
                json.name("text").value(Base64.getEncoder().encodeToString(body));
                json.name("encoding").value("base64");
            }
        }
        json.endObject();

        // redirectURL comes from the Location header and is "" when there is none.
        String location = header != null ? header.getField("Location") : null;
        json.name("redirectURL").value(location != null ? location : "");
        json.name("headersSize").value(t.getResponseHeaderSize() > 0 ? t.getResponseHeaderSize() : -1);
        json.name("bodySize").value(t.getResponseSize());
        if (t.getException() != null) {
            // The exception message is preferred; toString is used when the message is null.
            json.name("_error").value(t.getException().getMessage() != null ? t.getException().getMessage() : t.getException().toString());
        }
        json.endObject();
    }

    /**
     * HAR's connect time includes the TLS handshake; unknown times are -1.
     */
    private void writeTimings(JsonWriter json, Transaction t) throws IOException {
        json.name("timings").beginObject();
        json.name("blocked").value(-1);
        json.name("dns").value(t.getDnsDuration() != null ? t.getDnsDuration() : -1);
        Long connect = t.getConnectDuration();
        if (connect != null && t.getSslDuration() != null) {
            // Connect time is increased by the TLS time only when both are known; for example, 30
            // ms connect and 50 ms SSL give 80.
            connect = connect + t.getSslDuration();
        }
        json.name("connect").value(connect != null ? connect : -1);
        json.name("ssl").value(t.getSslDuration() != null ? t.getSslDuration() : -1);
        // -1L is the fallback for durations that cannot be computed.
        json.name("send").value(ModelUtils.computeRequestDuration(t, -1L));
        json.name("wait").value(ModelUtils.computeWaitDuration(t, -1L));
        json.name("receive").value(ModelUtils.computeResponseDuration(t, -1L));
        json.endObject();
    }

    /**
     * Headers are written in their recorded order.
     */
    private void writeHeaders(JsonWriter json, Fields fields) throws IOException {
        json.name("headers").beginArray();
        if (fields != null) {
            for (int i = 0; i < fields.getFieldCount(); i++) {
                json.beginObject();
                json.name("name").value(fields.getFieldName(i));
                json.name("value").value(fields.getFieldValue(i));
                json.endObject();
            }
        }
        json.endArray();
    }

    /**
     * If decoding the request body throws IOException, the raw bytes are exported instead, so the
     * body is not dropped.
     */
    private static byte[] decodedRequestBody(Transaction t) {
        try {
            return t.getDecodedRequestBody();
        } catch (IOException e) {
            return t.getRequestBody();
        }
    }

    /**
     * The response body gets the same fallback to raw bytes when decoding throws IOException.
     */
    private static byte[] decodedResponseBody(Transaction t) {
        try {
            return t.getDecodedResponseBody();
        } catch (IOException e) {
            return t.getResponseBody();
        }
    }
}
