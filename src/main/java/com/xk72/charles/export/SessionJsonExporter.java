/*
 * Writes every transaction of a collector to a UTF-8 JSON array, sorted by start time, with one
 * object per transaction. writeSession opens the writer and stores a JsonWriter in the shared
 * jsonWriter field. It then calls writeArrayStart, writeTransaction for each transaction, and
 * writeArrayEnd, in that order. The helpers work only once that field is set. writeTransaction
 * emits the connection fields, then nested times, durations and speeds objects, then request and
 * response objects, handing headers to writeHeaders and bodies to writeBody, which a subclass can
 * override. Checked exceptions from the JSON writer pass out undeclared through @SneakyThrows.
 */
package com.xk72.charles.export;

import com.google.gson.stream.JsonWriter;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.model.ModelUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionStartTimeComparator;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class SessionJsonExporter extends BaseExporter {
    public static final String formatId = "chlsj";
    public static final String description = "JSON Session File";

    @Override
    public String getExtension() {
        return formatId;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * All the write methods share this field. Each writeSession call replaces it, so one instance
     * writes one session at a time.
     */
    protected JsonWriter jsonWriter;

    @Override
    @SneakyThrows
    public void writeSession(TransactionCollector transactionCollector, final OutputStream stream) {
        // try-with-resources closes the PrintWriter, which flushes and closes the whole chain down
        // to the caller's stream once the array is complete.
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"))) {
            jsonWriter = new JsonWriter(writer);
            List<Transaction> transactions = transactionCollector.getTransactions();
            // Collections.sort reorders, in place, the list object that getTransactions returned.
            // The sort is stable, so transactions with equal start times keep their collector
            // order.
            Collections.sort(transactions, new TransactionStartTimeComparator());
            writeArrayStart();
            for (Transaction transaction : transactions) {
                writeTransaction(transaction);
            }
            writeArrayEnd();
        }
    }

    @SneakyThrows
    protected void writeArrayStart() {
        jsonWriter.beginArray();
    }

    @SneakyThrows
    protected void writeArrayEnd() {
        jsonWriter.endArray();
    }

    @SneakyThrows
    protected void writeTransaction(Transaction transaction) {
        jsonWriter.beginObject();

        // The enum constant name is written so that the importer's ProxyEventStatus.valueOf can
        // read it back. A null status becomes a JSON null.
        jsonWriter.name("status").value(transaction.getStatus() != null ? transaction.getStatus().name() : null);
        jsonWriter.name("method").value(transaction.getMethod());
        jsonWriter.name("protocolVersion").value(transaction.getProtocolVersion());
        jsonWriter.name("scheme").value(transaction.getProtocol());
        jsonWriter.name("host").value(transaction.getHost());
        // A port of -1 is left out of the object, and the importer likewise maps a null port to
        // -1.
        if (transaction.getPort() != -1) {
            jsonWriter.name("port").value(transaction.getPort());
        }
        // actualPort is always written, because the importer reads it with nextInt and does not
        // accept null.
        jsonWriter.name("actualPort").value(transaction.getActualPort());
        jsonWriter.name("path").value(transaction.getPath());
        jsonWriter.name("query").value(transaction.getQuery());

        // These boxed flags are omitted when null rather than written as null, since the importer
        // reads them with nextBoolean.
        if (transaction.getTunnel() != null) {
            jsonWriter.name("tunnel").value(transaction.getTunnel());
        }
        if (transaction.getKeptAlive() != null) {
            jsonWriter.name("keptAlive").value(transaction.getKeptAlive());
        }
        if (transaction.getWebSocket() != null) {
            jsonWriter.name("webSocket").value(transaction.getWebSocket());
        }

        // The importer turns this string back into an address with parseInetAddress.
        jsonWriter.name("remoteAddress").value(addressToString(transaction.getRemoteAddress()));
        jsonWriter.name("clientAddress").value(addressToString(transaction.getClientAddress()));
        // A negative client port is omitted, and the importer reads the key with nextInt only when
        // it is present.
        if (transaction.getClientPort() >= 0) {
            jsonWriter.name("clientPort").value(transaction.getClientPort());
        }

        // Each timestamp goes through formatDate. The importer reverses this with parseDate for
        // the same five keys.
        jsonWriter.name("times").beginObject();
        jsonWriter.name("start").value(formatDate(transaction.getStartTime()));
        jsonWriter.name("requestBegin").value(formatDate(transaction.getRequestBeginTime()));
        jsonWriter.name("requestComplete").value(formatDate(transaction.getRequestCompleteTime()));
        jsonWriter.name("responseBegin").value(formatDate(transaction.getResponseBeginTime()));
        jsonWriter.name("end").value(formatDate(transaction.getEndTime()));
        jsonWriter.endObject();

        // total, request, response and latency are computed by ModelUtils from the timestamps, and
        // the importer skips them. Only dns, connect and ssl are stored values that it reads back.
        jsonWriter.name("durations").beginObject();
        jsonWriter.name("total").value(ModelUtils.computeTotalDuration(transaction, null));
        jsonWriter.name("dns").value(transaction.getDnsDuration());
        jsonWriter.name("connect").value(transaction.getConnectDuration());
        jsonWriter.name("ssl").value(transaction.getSslDuration());
        jsonWriter.name("request").value(ModelUtils.computeRequestDuration(transaction, null));
        jsonWriter.name("response").value(ModelUtils.computeResponseDuration(transaction, null));
        jsonWriter.name("latency").value(ModelUtils.computeWaitDuration(transaction, null));
        jsonWriter.endObject();

        // Speeds are derived values only. The importer skips this whole object, as it does
        // totalSize below.
        jsonWriter.name("speeds").beginObject();
        jsonWriter.name("overall").value(ModelUtils.computeTotalRate(transaction, null));
        jsonWriter.name("request").value(ModelUtils.computeRequestRate(transaction, null));
        jsonWriter.name("response").value(ModelUtils.computeResponseRate(transaction, null));
        jsonWriter.endObject();

        jsonWriter.name("totalSize").value(transaction.getTotalSize());

        // The ssl object appears only when a protocol is known. A cipher suite without a protocol
        // is therefore not exported.
        if (transaction.getSslProtocol() != null) {
            jsonWriter.name("ssl").beginObject();
            jsonWriter.name("protocol").value(transaction.getSslProtocol());
            if (transaction.getCipherSuite() != null) {
                jsonWriter.name("cipherSuite").value(transaction.getCipherSuite());
            }
            jsonWriter.endObject();
        }

        if (transaction.getAlpnProtocol() != null) {
            jsonWriter.name("alpn").beginObject();
            jsonWriter.name("protocol").value(transaction.getAlpnProtocol());
            jsonWriter.endObject();
        }

        if (transaction.getNotes() != null) {
            jsonWriter.name("notes").value(transaction.getNotes());
        }

        // A ProxyException is written as its bare message, and any other exception as the simple
        // class name plus the message, for example "SocketTimeoutException: Read timed out". The
        // importer wraps either string back into a ProxyException, so a re-export keeps the text
        // unchanged.
        if (transaction.getException() != null) {
            Exception ex = transaction.getException();
            if (ex instanceof ProxyException) {
                jsonWriter.name("exception").value(ex.getMessage());
            } else {
                jsonWriter.name("exception").value(ex.getClass().getSimpleName() + ": " + ex.getMessage());
            }
        }

        jsonWriter.name("request").beginObject();

        jsonWriter.name("sizes").beginObject();
        // The handshake size is written only when it is positive, and the header and body sizes
        // always.
        if (transaction.getRequestHandshakeSize() > 0) {
            jsonWriter.name("handshake").value(transaction.getRequestHandshakeSize());
        }
        jsonWriter.name("headers").value(transaction.getRequestHeaderSize());
        jsonWriter.name("body").value(transaction.getRequestSize());
        jsonWriter.endObject();

        Fields requestHeader = transaction.getRequestHeader();

        // mimeType, charset and contentEncoding are written for the reader of the file, and the
        // importer skips them. The charset is also passed to writeBody to turn the bytes into
        // text.
        String mimeType = ContentTypes.getBaseContentType(requestHeader);
        jsonWriter.name("mimeType").value(mimeType);

        String charset = ContentTypes.getCharset(requestHeader);
        jsonWriter.name("charset").value(charset);

        String contentEncoding = transaction.getRequestContentEncoding();
        jsonWriter.name("contentEncoding").value(contentEncoding);

        writeHeaders(requestHeader);

        // For an encoded body, the decoded bytes are tried first. If decoding throws IOException,
        // the raw bytes are written with decoded=false, so the output always states which form it
        // holds.
        if (transaction.isRequestBodyEncoded()) {
            byte[] bytes;
            boolean decoded = true;
            try {
                bytes = transaction.getDecodedRequestBody();
            } catch (IOException e) {
                bytes = transaction.getRequestBody();
                decoded = false;
            }
            writeBody(bytes, charset, decoded);
        } else {
            writeBody(transaction.getRequestBody(), charset, false);
        }

        jsonWriter.endObject();

        jsonWriter.name("response").beginObject();

        // A status of 0 means there is no response status, and the key is omitted.
        if (transaction.getResponseStatus() != 0) {
            jsonWriter.name("status").value(transaction.getResponseStatus());
        }

        jsonWriter.name("sizes").beginObject();
        if (transaction.getResponseHandshakeSize() > 0) {
            jsonWriter.name("handshake").value(transaction.getResponseHandshakeSize());
        }
        jsonWriter.name("headers").value(transaction.getResponseHeaderSize());
        jsonWriter.name("body").value(transaction.getResponseSize());
        jsonWriter.endObject();

        Fields responseHeader = transaction.getResponseHeader();

        mimeType = ContentTypes.getBaseContentType(responseHeader);
        jsonWriter.name("mimeType").value(mimeType);

        charset = ContentTypes.getCharset(responseHeader);
        jsonWriter.name("charset").value(charset);

        contentEncoding = transaction.getResponseContentEncoding();
        jsonWriter.name("contentEncoding").value(contentEncoding);

        writeHeaders(responseHeader);

        if (transaction.isResponseBodyEncoded()) {
            byte[] bytes;
            boolean decoded = true;
            try {
                bytes = transaction.getDecodedResponseBody();
            } catch (IOException e) {
                bytes = transaction.getResponseBody();
                decoded = false;
            }
            writeBody(bytes, charset, decoded);
        } else {
            writeBody(transaction.getResponseBody(), charset, false);
        }

        jsonWriter.endObject();
        // The first endObject closes the response object, and the second closes the transaction
        // object opened at the start.
        jsonWriter.endObject();
    }

    @SneakyThrows
    protected void writeHeaders(Fields fields) {
        // Null fields produce no header key at all, rather than an empty object.
        if (fields == null) return;
        jsonWriter.name("header").beginObject();
        // Http2Fields is a subclass of HttpFields, so it has to be excluded explicitly. Only
        // HTTP/1-style fields carry a firstLine.
        if (fields instanceof HttpFields && !(fields instanceof Http2Fields)) {
            jsonWriter.name("firstLine").value(((HttpFields) fields).getFirstLine());
        }
        // Fields are written by index, in stored order, with duplicates kept. Two Set-Cookie
        // fields, for example, become two separate objects.
        jsonWriter.name("headers").beginArray();
        int count = fields.getFieldCount();
        for (int i = 0; i < count; i++) {
            String name = fields.getFieldName(i);
            String value = fields.getFieldValue(i);
            jsonWriter.beginObject();
            jsonWriter.name("name").value(name);
            jsonWriter.name("value").value(value);
            jsonWriter.endObject();
        }
        jsonWriter.endArray();
        jsonWriter.endObject();
    }

    @SneakyThrows
    protected void writeBody(byte[] body, String charset, boolean decoded) {
        // A null body produces no body key, and the importer then leaves that body unset.
        if (body == null) return;
        jsonWriter.name("body").beginObject();
        // The bytes are decoded with the header's charset, and isBinary judges the resulting text.
        // Binary content is written as base64 of the original bytes, so nothing is lost in a lossy
        // text conversion.
        String text = ContentTypes.decodeText(charset, body);
        if (isBinary(text)) {
            jsonWriter.name("encoding").value("base64");
            jsonWriter.name("encoded").value(Base64.getEncoder().encodeToString(body));
        } else {
            jsonWriter.name("text").value(text);
            // The charset is stored next to the text so that the importer's
            // ContentTypes.encodeText can rebuild the same bytes.
            jsonWriter.name("charset").value(charset);
        }
        // The flag is written only when true. The importer defaults decoded to false when the key
        // is missing.
        if (decoded) {
            jsonWriter.name("decoded").value(decoded);
        }
        jsonWriter.endObject();
    }

}
