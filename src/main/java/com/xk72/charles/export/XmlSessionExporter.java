/*
 * Serializes every transaction held by a collector into one pretty-printed XML document rooted at
 * charles-session, with no XML declaration. writeSession sorts the transactions by start time,
 * then calls writeHeader, writeTransaction for each transaction and writeFooter in that order. All
 * of these steps rely on the xml field that writeSession sets up. Each transaction element carries
 * timing, size and address attributes, optional ssl and alpn children, and request and response
 * children that hold headers and a body. Subclasses can override the protected steps to change or
 * drop parts of the output, and XmlSessionHandler reads the same layout back.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.ModelUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionStartTimeComparator;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.lib.XMLPrintWriter;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

public class XmlSessionExporter extends BaseExporter {

    public static final String ID = "chlsx";

    public static final String EXTENSION = "xml";

    public static final String DESCRIPTION = "XML Session File";

    /**
     * Writer for the document in progress; it is replaced at the start of each writeSession call
     * and used by every protected write method, so two overlapping writeSession calls on one
     * instance would share it.
     */
    protected XMLPrintWriter xml;

    @Override
    public String getExtension() {
        return ID;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public void writeSession(TransactionCollector collector, OutputStream out) throws UnsupportedEncodingException {
        // Output is always UTF-8, which is also the charset XmlSessionImporter reads the file
        // with.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));

        List list = collector.getTransactions();

        // Sorting by start time makes the file list transactions in the order they began, whatever
        // order the collector returned them in.
        Collections.sort(list, new TransactionStartTimeComparator());

        // don't use XML declarations
        xml = new XMLPrintWriter(writer);
        xml.setOmitXmlDeclaration(true);

        // format xml for readability
        xml.setPrettyPrint(true);

        xml.startDocument();

        // write the root element
        writeHeader();

        // Because the list is raw, each element is cast, and an element that is not a Transaction
        // throws ClassCastException.
        for (Object aList : list) {
            Transaction t = (Transaction) aList;
            writeTransaction(t);
        }

        // close the root element
        writeFooter();

        xml.finish();
    }

    /**
     * Opens the root element that writeFooter closes, so overriding one without the other would
     * leave the root unbalanced.
     */
    protected void writeHeader() {
        String dtd = "https://www.charlesproxy.com/dtd/charles-session-1_2.dtd";
        xml.setDocType("charles-session", dtd);
        xml.startElement("charles-session");
    }

    protected void writeFooter() {
        xml.endElement();
    }

    /**
     * Writes one transaction element: first all of its own attributes, then the optional ssl and
     * alpn children, then the request and response children. Each child is opened and closed here
     * so the nesting stays balanced, and attributes come before any child because they belong to
     * the start tag.
     */
    protected void writeTransaction(Transaction t) {
        xml.startElement("transaction");

        // The enum constant name is written, which is the form XmlSessionHandler tries first with
        // ProxyEventStatus.valueOf; a missing status passes null.
        xml.attribute("status", t.getStatus() != null ? t.getStatus().name() : null);

        xml.attribute("method", t.getMethod());

        xml.attribute("protocolVersion", t.getProtocolVersion());

        xml.attribute("protocol", t.getProtocol());

        xml.attribute("host", t.getHost());

        // A port of -1 is passed as null rather than as the text -1, whereas actualPort is always
        // written as a number.
        xml.attribute("port", t.getPort() != -1 ? t.getPort() + "" : null);

        xml.attribute("actualPort", t.getActualPort() + "");

        xml.attribute("path", t.getPath());

        xml.attribute("query", t.getQuery());

        xml.attribute("remoteAddress", addressToString(t.getRemoteAddress()));

        xml.attribute("clientAddress", addressToString(t.getClientAddress()));

        // Negative client ports, for example -1, become null; 0 and above are written as decimal
        // text.
        xml.attribute("clientPort", t.getClientPort() < 0 ? null : String.valueOf(t.getClientPort()));

        xml.attribute("startTime", formatDate(t.getStartTime()));

        // Each time is written twice, once formatted and once in milliseconds; the importer reads
        // only the Millis variants.
        xml.attribute("startTimeMillis", formatMillis(t.getStartTime()));

        xml.attribute("requestBeginTime", formatDate(t.getRequestBeginTime()));

        xml.attribute("requestBeginTimeMillis", formatMillis(t.getRequestBeginTime()));

        xml.attribute("requestTime", formatDate(t.getRequestCompleteTime()));

        xml.attribute("requestTimeMillis", formatMillis(t.getRequestCompleteTime()));

        xml.attribute("responseTime", formatDate(t.getResponseBeginTime()));

        xml.attribute("responseTimeMillis", formatMillis(t.getResponseBeginTime()));

        xml.attribute("endTime", formatDate(t.getEndTime()));

        xml.attribute("endTimeMillis", formatMillis(t.getEndTime()));

        // The duration and speed values computed through ModelUtils here are export-only: the
        // importer reads back dnsDuration, connectDuration and sslDuration but not duration,
        // requestDuration, responseDuration, latency, the three speeds or totalSize.
        xml.attribute("duration", formatLong(ModelUtils.computeTotalDuration(t, null)));

        xml.attribute("dnsDuration", formatLong(t.getDnsDuration()));

        xml.attribute("connectDuration", formatLong(t.getConnectDuration()));

        xml.attribute("sslDuration", formatLong(t.getSslDuration()));

        xml.attribute("requestDuration", formatLong(ModelUtils.computeRequestDuration(t, null)));

        xml.attribute("responseDuration", formatLong(ModelUtils.computeResponseDuration(t, null)));

        xml.attribute("latency", formatLong(ModelUtils.computeWaitDuration(t, null)));

        xml.attribute("overallSpeed", formatSpeed(ModelUtils.computeTotalRate(t, null)));

        xml.attribute("requestSpeed", formatSpeed(ModelUtils.computeRequestRate(t, null)));

        xml.attribute("responseSpeed", formatSpeed(ModelUtils.computeResponseRate(t, null)));

        xml.attribute("totalSize", formatLong(t.getTotalSize()));

        // cipherSuite is written only inside ssl, so a cipher suite without an SSL protocol does
        // not appear in the output.
        if (t.getSslProtocol() != null) {
            xml.startElement("ssl");
            xml.attribute("protocol", t.getSslProtocol());
            if (t.getCipherSuite() != null) {
                xml.attribute("cipherSuite", t.getCipherSuite());
            }
            xml.endElement();
        }

        if (t.getAlpnProtocol() != null) {
            xml.startElement("alpn");
            xml.attribute("protocol", t.getAlpnProtocol());
            xml.endElement();
        }

        xml.startElement("request");

        // The handshake size appears only when it is positive, so 0 is omitted; the importer calls
        // the setter only when the attribute is present.
        if (t.getRequestHandshakeSize() > 0) {
            xml.attribute("handshake", t.getRequestHandshakeSize() + "");
        }

        // headers and body are always written because the importer parses them without a null
        // check.
        xml.attribute("headers", t.getRequestHeaderSize() + "");

        xml.attribute("body", t.getRequestSize() + "");

        Fields requestFields = t.getRequestHeader();

        // The charset read from the request fields is written as an attribute and also passed to
        // writeBody, so the importer can turn text bodies back into bytes with the same charset.
        String mimeType = ContentTypes.getBaseContentType(requestFields);
        xml.attribute("mime-type", mimeType);

        String charset = ContentTypes.getCharset(requestFields);
        xml.attribute("charset", charset);

        xml.attribute("contentEncoding", t.getRequestContentEncoding());

        // writeHeaders opens child elements, so every request attribute has to be set before this
        // call.
        writeHeaders(requestFields);

        // For an encoded body the decoded bytes are preferred and flagged as decoded; when
        // decoding throws IOException, the still-encoded bytes are written with the flag false, so
        // an import keeps them marked as not decoded.
        if (t.isRequestBodyEncoded()) {
            byte[] decodedRequestBody;
            boolean b;
            try {
                decodedRequestBody = t.getDecodedRequestBody();
                b = true;
            }
            catch (IOException e) {
                // request body is unknown encoding, fall back to encoded
                decodedRequestBody = t.getRequestBody();
                b = false;
            }
            writeBody(decodedRequestBody, charset, b);
        }
        else {
            writeBody(t.getRequestBody(), charset, false);
        }

        xml.endElement();

        xml.startElement("response");

        // A response status of 0 is omitted rather than written as 0.
        if (t.getResponseStatus() != 0) {
            xml.attribute("status", t.getResponseStatus() + "");
        }

        if (t.getResponseHandshakeSize() > 0) {
            xml.attribute("handshake", t.getResponseHandshakeSize() + "");
        }

        xml.attribute("headers", t.getResponseHeaderSize() + "");

        xml.attribute("body", t.getResponseSize() + "");

        Fields responseFields = t.getResponseHeader();

        String mimeType2 = ContentTypes.getBaseContentType(responseFields);
        xml.attribute("mime-type", mimeType2);

        String charset2 = ContentTypes.getCharset(responseFields);
        xml.attribute("charset", charset2);

        xml.attribute("contentEncoding", t.getResponseContentEncoding());

        writeHeaders(responseFields);

        // Uses the same fallback as the request body: decoded bytes when decoding succeeds,
        // otherwise the raw response body with the flag false.
        if (t.isResponseBodyEncoded()) {
            byte[] decodedResponseBody;
            boolean b;
            try {
                decodedResponseBody = t.getDecodedResponseBody();
                b = true;
            }
            catch (IOException e) {
                // response body is unknown encoding, fall back to encoded
                decodedResponseBody = t.getResponseBody();
                b = false;
            }
            writeBody(decodedResponseBody, charset2, b);
        }
        else {
            writeBody(t.getResponseBody(), charset2, false);
        }

        xml.endElement();

        xml.endElement();
    }

    /**
     * Null fields write nothing, so a transaction with no header on that side gets no headers
     * element, and the importer never sets that header.
     */
    protected void writeHeaders(Fields fields) {
        if (fields == null) {
            return;
        }

        xml.startElement("headers");

        // http fields have an additional first-line
        if (fields instanceof HttpFields && !(fields instanceof Http2Fields)) {
            xml.startElement("first-line");
            xml.writeContent(((HttpFields) fields).getFirstLine());
            xml.endElement();
        }

        // Fields are written by index in stored order, so duplicate names stay as separate header
        // elements, each with its own name and value children.
        for (int i = 0, n = fields.getFieldCount(); i < n; i++) {
            String name = fields.getFieldName(i);
            String value = fields.getFieldValue(i);
            xml.startElement("header");
            xml.startElement("name");
            xml.writeText(name);
            xml.endElement();
            xml.startElement("value");
            xml.writeText(value);
            xml.endElement();
            xml.endElement();
        }

        xml.endElement();
    }

    /**
     * A null array writes nothing, so no body element appears. Otherwise the bytes are decoded as
     * text with the charset and checked with requiresBase64. When that check passes, the text
     * itself is written; when it fails, the original bytes go out as base64, which the importer
     * decodes back to the same bytes.
     */
    protected void writeBody(byte[] bytes, String charset, boolean decoded) {
        if (bytes == null) {
            return;
        }

        xml.startElement("body");

        String s = ContentTypes.decodeText(charset, bytes);

        // decoded is written only when it is true; the importer treats a missing attribute as
        // false.
        if (decoded) {
            xml.attribute("decoded", decoded + "");
        }

        // text that can't be written as is goes out as base64
        if (!requiresBase64(s)) {
            xml.writeContent(s);
        }
        else {
            // The encoding attribute is added before writeBase64 writes content, because
            // attributes belong to the start tag.
            xml.attribute("encoding", "base64");
            xml.writeBase64(bytes);
        }

        xml.endElement();
    }
}
