/*
 * Rebuilds transactions from a session XML document as start and end events arrive, adding each
 * one to the given session when its transaction element closes. elementStarted creates the current
 * transaction and copies attributes into it, while elementEnded takes the character content for
 * headers and bodies. The two methods share mutable fields: the current transaction, the fields
 * being filled, the request or response state, and the pending header name and value. A request or
 * response element sets state, which decides which side a later headers or body element belongs
 * to. Numeric, address and time attributes are converted through parse helpers on the owning
 * XmlSessionImporter.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.lib.XmlElementHandler;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.util.Base64;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class XmlSessionHandler implements XmlElementHandler {

    private final Session session;

    private Transaction transaction;

    /**
     * Stays false until the first element is seen; that element must be charles-session, or
     * parsing stops with a SAXException.
     */
    private boolean sawRoot;

    private Fields fields;

    private static final int STATE_REQUEST = 1;

    private static final int STATE_RESPONSE = 2;

    /**
     * Tells which side headers and body belong to. It is 0 until the first request or response
     * element, and it keeps its last value across transactions until the next request or response
     * start changes it.
     */
    private int state;

    /**
     * Set when name and value end, combined into one field when header ends, and both reset to
     * null afterwards.
     */
    private String headerName;

    private String headerValue;

    /**
     * Charset of the current request or response, used to turn body text back into bytes.
     */
    private String charset;

    /**
     * The encoding and decoded attributes of the current body element, read when that element
     * ends.
     */
    private String bodyEncoding;

    private boolean bodyDecoded;

    final XmlSessionImporter owner;

    public XmlSessionHandler(XmlSessionImporter owner, Session session) {
        this.owner = owner;
        this.session = session;
    }

    @Override
    public void elementStarted(String namespaceUri, String name, String completeName, Attributes attributes) throws SAXException {
        // Only the first element is checked, so charles-session must be the root; all later
        // elements skip this branch.
        if (!sawRoot) {
            if (!name.equals("charles-session")) {
                throw new SAXException("XML document is not a Charles session");
            }
            sawRoot = true;
        }
        else if (name.equals("transaction")) {
            transaction = new Transaction();
            // Tries the enum constant name, which is what the exporter writes, then
            // Transaction.parseStatusDescription. If neither accepts the text, the first
            // IllegalArgumentException is rethrown and parsing stops; a missing status sets null.
            String status = attributes.getValue("status");
            if (status != null) {
                try {
                    transaction.setStatus(ProxyEventStatus.valueOf(status));
                } catch (IllegalArgumentException e) {
                    try {
                        transaction.setStatus(Transaction.parseStatusDescription(status));
                    } catch (IllegalArgumentException iae) {
                        // transaction doesn't recognize this status, throw the original exception
                        throw e;
                    }
                }
            } else {
                transaction.setStatus(null);
            }
            transaction.setMethod(attributes.getValue("method"));
            transaction.setProtocolVersion(attributes.getValue("protocolVersion"));
            transaction.setProtocol(attributes.getValue("protocol"));
            transaction.setHost(attributes.getValue("host"));
            transaction.setPort(owner.parseInt(attributes.getValue("port")));
            transaction.setActualPort(owner.parseInt(attributes.getValue("actualPort")));
            transaction.setPath(attributes.getValue("path"));
            transaction.setQuery(attributes.getValue("query"));
            transaction.setRemoteAddress(owner.parseInetAddress(attributes.getValue("remoteAddress")));
            transaction.setClientAddress(owner.parseInetAddress(attributes.getValue("clientAddress")));
            transaction.setClientPort(owner.parseInt(attributes.getValue("clientPort")));
            // Only the Millis forms of the times are read, so the formatted time attributes are
            // ignored on import.
            transaction.setStartTime(owner.parseDateMillis(attributes.getValue("startTimeMillis")));
            transaction.setDnsDuration(owner.parseLong(attributes.getValue("dnsDuration")));
            transaction.setConnectDuration(owner.parseLong(attributes.getValue("connectDuration")));
            transaction.setSslDuration(owner.parseLong(attributes.getValue("sslDuration")));
            transaction.setRequestBeginTime(owner.parseDateMillis(attributes.getValue("requestBeginTimeMillis")));
            transaction.setRequestCompleteTime(owner.parseDateMillis(attributes.getValue("requestTimeMillis")));
            transaction.setResponseBeginTime(owner.parseDateMillis(attributes.getValue("responseTimeMillis")));
            transaction.setEndTime(owner.parseDateMillis(attributes.getValue("endTimeMillis")));
        }
        else if (name.equals("request")) {
            // Selecting the side here sends the later headers and body elements to the request.
            state = STATE_REQUEST;
            charset = attributes.getValue("charset");
            String handshake = attributes.getValue("handshake");
            if (handshake != null) {
                transaction.setRequestHandshakeSize(Integer.parseInt(handshake));
            }
            // handshake is optional, but headers and body are read without a null check, so a
            // request missing either one makes Integer.parseInt or Long.parseLong throw
            // NumberFormatException.
            transaction.setRequestHeaderSize(Integer.parseInt(attributes.getValue("headers")));
            transaction.setRequestSize(Long.parseLong(attributes.getValue("body")));
        }
        else if (name.equals("response")) {
            state = STATE_RESPONSE;
            // The response charset replaces the request charset, so the response body is
            // re-encoded with its own charset.
            charset = attributes.getValue("charset");
            String handshake = attributes.getValue("handshake");
            if (handshake != null) {
                transaction.setResponseHandshakeSize(Integer.parseInt(handshake));
            }
            transaction.setResponseHeaderSize(Integer.parseInt(attributes.getValue("headers")));
            transaction.setResponseSize(Long.parseLong(attributes.getValue("body")));
        }
        else if (name.equals("headers")) {
            // The fields type follows the transaction's protocolVersion: exactly HTTP/2.0 gives
            // Http2Fields, any other non-null version gives HttpFields, and null gives a plain
            // Fields.
            String protocolVersion = transaction.getProtocolVersion();
            if ("HTTP/2.0".equals(protocolVersion)) {
                fields = new Http2Fields();
            }
            else if (protocolVersion != null) {
                fields = new HttpFields();
            }
            else {
                fields = new Fields();
            }
        }
        else if (name.equals("body")) {
            bodyEncoding = attributes.getValue("encoding");
            // Only the exact text true sets bodyDecoded; a missing attribute or any other value
            // gives false.
            bodyDecoded = "true".equals(attributes.getValue("decoded"));
        }
        else if (name.equals("ssl")) {
            // A missing cipherSuite sets null.
            transaction.setSslProtocol(attributes.getValue("protocol"));
            transaction.setCipherSuite(attributes.getValue("cipherSuite"));
        }
        else if (name.equals("alpn")) {
            transaction.setAlpnProtocol(attributes.getValue("protocol"));
        }
    }

    @Override
    public void elementEnded(String namespaceUri, String name, String completeName, String characters) throws SAXException {
        if (name.equals("transaction")) {
            // The transaction is added only when its element closes, after its request and
            // response children have filled it in.
            session.addTransaction(transaction);
        }
        else if (name.equals("headers")) {
            // State decides which side receives the headers; while state is still 0, the document
            // is rejected.
            if (state == STATE_REQUEST) {
                transaction.setRequestHeader(fields);
            }
            else if (state == STATE_RESPONSE) {
                transaction.setResponseHeader(fields);
            }
            else {
                throw new SAXException("Headers element occurred outside request or response");
            }
            // Clearing fields ends this headers block, so the next one gets a fresh object in
            // elementStarted.
            fields = null;
        }
        else if (name.equals("first-line")) {
            // a first-line needs plain http fields
            if (!(fields instanceof HttpFields) || (fields instanceof Http2Fields)) {
                // A first-line needs plain HttpFields. If protocolVersion produced Fields or
                // Http2Fields, for example when a document has a first-line but no
                // protocolVersion, the fields read so far are passed to concat on a new
                // HttpFields, which then replaces fields.
                HttpFields newFields = new HttpFields();
                newFields.concat(fields);
                fields = newFields;
            }
            ((HttpFields) fields).setFirstLine(characters);
        }
        else if (name.equals("header")) {
            // name and value have already ended inside this header, so both pending values are
            // set; clearing them lets the next header start empty.
            fields.addField(headerName, headerValue);
            headerValue = null;
            headerName = null;
        }
        else if (name.equals("name")) {
            headerName = characters;
        }
        else if (name.equals("value")) {
            headerValue = characters;
        }
        else if (name.equals("body")) {
            byte[] bytes;
            // base64 is the only accepted encoding, and any other value throws
            // IllegalArgumentException. With no encoding, the text is turned back into bytes with
            // the current side's charset.
            if (bodyEncoding != null) {
                if (!bodyEncoding.equals("base64")) {
                    throw new IllegalArgumentException("Unsupported body encoding: " + bodyEncoding);
                }
                bytes = Base64.getDecoder().decode(characters);
            }
            else {
                bytes = ContentTypes.encodeText(charset, characters);
            }

            // The decoded flag is stored with the bytes, so a body that failed decoding on export
            // stays marked as not decoded.
            if (state == STATE_REQUEST) {
                transaction.setRequestBody(bytes);
                transaction.setRequestBodyDecoded(bodyDecoded);
            }
            else if (state == STATE_RESPONSE) {
                transaction.setResponseBody(bytes);
                transaction.setResponseBodyDecoded(bodyDecoded);
            }
            else {
                throw new SAXException("Headers element occurred outside request or response");
            }
        }
    }

}
