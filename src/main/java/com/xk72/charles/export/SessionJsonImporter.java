/*
 * Reads a JSON session file of the shape SessionJsonExporter writes and turns it back into
 * Transaction objects, appending them to a given or new Session. importSession walks the top-level
 * array, and readTransaction sends each key either to a setter or to a nested reader for times,
 * durations, ssl, alpn, request and response. The request and response readers in turn read sizes,
 * headers and bodies. All readers share one reader position, so each must consume exactly one
 * whole value, opening and closing its own object, to leave the caller's loop at the next name.
 * Unknown keys are logged and skipped, and derived values such as speeds, totals and mime types
 * are skipped silently.
 */
package com.xk72.charles.export;

import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.lib.NullableJsonReader;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Base64;
import java.util.logging.Logger;

public class SessionJsonImporter extends LenientParser {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.export.SessionJSONImporter");

    @Override
    @SneakyThrows
    public Session importSession(File sessionFile, Session session) {
        // With a null session a new one is created. Otherwise the transactions are appended to the
        // session passed in, which is also returned.
        session = (session != null) ? session : new Session();
        // The file is read as UTF-8, matching the exporter, and closing the reader closes the file
        // stream.
        try (NullableJsonReader jsonReader = new NullableJsonReader(new InputStreamReader(new FileInputStream(sessionFile), "UTF-8"))) {
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                // Transactions are added in file order, with no sorting here.
                Transaction transaction = readTransaction(jsonReader);
                session.addTransaction(transaction);
            }
            jsonReader.endArray();
            return session;
        }
    }

    @SneakyThrows
    private Transaction readTransaction(NullableJsonReader jsonReader) {
        jsonReader.beginObject();
        Transaction transaction = new Transaction();

        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();

            // Reads the enum constant name first and falls back to Transaction.parseStatusDescription for
            // other spellings. If both fail, the first exception is rethrown so the error names
            // the enum lookup.
            if ("status".equals(key)) {
                String raw = jsonReader.nextStringOrNull();
                if (raw != null) {
                    try {
                        transaction.setStatus(ProxyEventStatus.valueOf(raw));
                    } catch (IllegalArgumentException e) {
                        try {
                            transaction.setStatus(Transaction.parseStatusDescription(raw));
                        } catch (IllegalArgumentException e2) {
                            throw e;
                        }
                    }
                } else {
                    transaction.setStatus(null);
                }
            } else if ("method".equals(key)) {
                transaction.setMethod(jsonReader.nextStringOrNull());
            } else if ("protocolVersion".equals(key)) {
                transaction.setProtocolVersion(jsonReader.nextStringOrNull());
            } else if ("scheme".equals(key)) {
                transaction.setProtocol(jsonReader.nextStringOrNull());
            } else if ("host".equals(key)) {
                transaction.setHost(jsonReader.nextStringOrNull());
            } else if ("port".equals(key)) {
                // A null port becomes -1, the same value the exporter leaves out.
                transaction.setPort(jsonReader.nextIntOrDefault(-1));
            } else if ("actualPort".equals(key)) {
                // actualPort and clientPort must be numbers. A null here fails the import.
                transaction.setActualPort(jsonReader.nextInt());
            } else if ("path".equals(key)) {
                transaction.setPath(jsonReader.nextStringOrNull());
            } else if ("query".equals(key)) {
                transaction.setQuery(jsonReader.nextStringOrNull());
            } else if ("remoteAddress".equals(key)) {
                transaction.setRemoteAddress(parseInetAddress(jsonReader.nextStringOrNull()));
            } else if ("clientAddress".equals(key)) {
                transaction.setClientAddress(parseInetAddress(jsonReader.nextStringOrNull()));
            } else if ("clientPort".equals(key)) {
                transaction.setClientPort(jsonReader.nextInt());
            } else if ("times".equals(key)) {
                readTimes(jsonReader, transaction);
            } else if ("durations".equals(key)) {
                readDurations(jsonReader, transaction);
            } else if ("speeds".equals(key)) {
                // Speeds and totalSize are derived from other values on export, so they are
                // skipped.
                jsonReader.skipValue();
            } else if ("totalSize".equals(key)) {
                jsonReader.skipValue();
            } else if ("ssl".equals(key)) {
                // This is the top-level ssl object holding the protocol and cipher suite. The ssl
                // duration is read from inside durations instead.
                readSsl(jsonReader, transaction);
            } else if ("alpn".equals(key)) {
                readAlpn(jsonReader, transaction);
            } else if ("request".equals(key)) {
                // Header parsing uses the protocolVersion already set on the transaction.
                // protocolVersion must therefore come before request and response in the object,
                // as the exporter writes it. Otherwise plain HttpFields are built.
                readRequest(jsonReader, transaction);
            } else if ("response".equals(key)) {
                readResponse(jsonReader, transaction);
            } else if ("tunnel".equals(key)) {
                transaction.setTunnel(jsonReader.nextBoolean());
            } else if ("keptAlive".equals(key)) {
                transaction.setKeptAlive(jsonReader.nextBoolean());
            } else if ("webSocket".equals(key)) {
                transaction.setWebSocket(jsonReader.nextBoolean());
            } else if ("notes".equals(key)) {
                transaction.setNotes(jsonReader.nextString());
            } else if ("exception".equals(key)) {
                // The whole string, including any "ClassName: " prefix the exporter added, becomes
                // the message of a new ProxyException.
                transaction.setException(new ProxyException(jsonReader.nextString()));
            } else {
                // Unknown keys are skipped with a warning, so extra fields do not stop the import.
                logger.warning("Ignoring transaction key: " + key);
                jsonReader.skipValue();
            }
        }

        jsonReader.endObject();
        return transaction;
    }

    @SneakyThrows
    private void readTimes(NullableJsonReader jsonReader, Transaction transaction) {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            if ("start".equals(key)) {
                // Each time goes through parseDate, the reverse of the exporter's formatDate. A
                // null string is passed to parseDate as it is.
                transaction.setStartTime(parseDate(jsonReader.nextStringOrNull()));
            } else if ("requestBegin".equals(key)) {
                transaction.setRequestBeginTime(parseDate(jsonReader.nextStringOrNull()));
            } else if ("requestComplete".equals(key)) {
                transaction.setRequestCompleteTime(parseDate(jsonReader.nextStringOrNull()));
            } else if ("responseBegin".equals(key)) {
                transaction.setResponseBeginTime(parseDate(jsonReader.nextStringOrNull()));
            } else if ("end".equals(key)) {
                transaction.setEndTime(parseDate(jsonReader.nextStringOrNull()));
            } else {
                logger.warning("Ignoring times key: " + key);
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
    }

    @SneakyThrows
    private void readDurations(NullableJsonReader jsonReader, Transaction transaction) {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            if ("total".equals(key)) {
                // not read
                jsonReader.skipValue();
            } else if ("dns".equals(key)) {
                // nextLongOrNull keeps a null duration as null instead of failing.
                transaction.setDnsDuration(jsonReader.nextLongOrNull());
            } else if ("connect".equals(key)) {
                transaction.setConnectDuration(jsonReader.nextLongOrNull());
            } else if ("ssl".equals(key)) {
                transaction.setSslDuration(jsonReader.nextLongOrNull());
            } else if ("request".equals(key)) {
                // request, response and latency durations are computed from the timestamps, so the
                // stored values are skipped.
                jsonReader.skipValue();
            } else if ("response".equals(key)) {
                jsonReader.skipValue();
            } else if ("latency".equals(key)) {
                jsonReader.skipValue();
            } else if ("end".equals(key)) {
                // An end date inside durations is also accepted. It overwrites the end time set
                // under times if it comes later in the file.
                transaction.setEndTime(parseDate(jsonReader.nextStringOrNull()));
            } else {
                logger.warning("Ignoring durations key: " + key);
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
    }

    @SneakyThrows
    private void readSsl(NullableJsonReader jsonReader, Transaction transaction) {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            if ("protocol".equals(key)) {
                transaction.setSslProtocol(jsonReader.nextStringOrNull());
            } else if ("cipherSuite".equals(key)) {
                transaction.setCipherSuite(jsonReader.nextStringOrNull());
            } else {
                logger.warning("Ignoring SSL key: " + key);
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
    }

    @SneakyThrows
    private void readAlpn(NullableJsonReader jsonReader, Transaction transaction) {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            if ("protocol".equals(key)) {
                transaction.setAlpnProtocol(jsonReader.nextStringOrNull());
            } else {
                logger.warning("Ignoring ALPN key: " + key);
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
    }

    @SneakyThrows
    private void readRequest(NullableJsonReader jsonReader, Transaction transaction) {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            if ("sizes".equals(key)) {
                readRequestSizes(jsonReader, transaction);
            } else if ("mimeType".equals(key)) {
                // not read
                jsonReader.skipValue();
            } else if ("charset".equals(key)) {
                // not read
                jsonReader.skipValue();
            } else if ("contentEncoding".equals(key)) {
                // not read
                jsonReader.skipValue();
            } else if ("header".equals(key)) {
                // readHttpFields picks the Fields type from the protocolVersion read so far. See
                // the dispatch in readTransaction.
                transaction.setRequestHeader(readHttpFields(jsonReader, transaction.getProtocolVersion()));
            } else if ("body".equals(key)) {
                BodyContent bodyContent = readBody(jsonReader);
                // readBody returns null when the body has neither text nor an encoding, and the
                // body is then left unset.
                if (bodyContent != null) {
                    transaction.setRequestBody(bodyContent.bytes);
                    transaction.setRequestBodyDecoded(bodyContent.decoded);
                }
            } else {
                logger.warning("Ignoring request key: " + key);
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
    }

    @SneakyThrows
    private void readRequestSizes(NullableJsonReader jsonReader, Transaction transaction) {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            if ("headers".equals(key)) {
                // The header and handshake sizes are read as int and the body size as long, the
                // same types the exporter writes.
                transaction.setRequestHeaderSize(jsonReader.nextInt());
            } else if ("body".equals(key)) {
                transaction.setRequestSize(jsonReader.nextLong());
            } else if ("handshake".equals(key)) {
                transaction.setRequestHandshakeSize(jsonReader.nextInt());
            } else {
                logger.warning("Ignoring request size key: " + key);
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
    }

    @SneakyThrows
    private void readResponse(NullableJsonReader jsonReader, Transaction transaction) {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            if ("sizes".equals(key)) {
                readResponseSizes(jsonReader, transaction);
            } else if ("status".equals(key)) {
                // not read
                jsonReader.skipValue();
            } else if ("mimeType".equals(key)) {
                // not read
                jsonReader.skipValue();
            } else if ("charset".equals(key)) {
                // not read
                jsonReader.skipValue();
            } else if ("contentEncoding".equals(key)) {
                // not read
                jsonReader.skipValue();
            } else if ("header".equals(key)) {
                transaction.setResponseHeader(readHttpFields(jsonReader, transaction.getProtocolVersion()));
            } else if ("body".equals(key)) {
                BodyContent bodyContent = readBody(jsonReader);
                if (bodyContent != null) {
                    transaction.setResponseBody(bodyContent.bytes);
                    transaction.setResponseBodyDecoded(bodyContent.decoded);
                }
            } else {
                logger.warning("Ignoring response key: " + key);
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
    }

    @SneakyThrows
    private void readResponseSizes(NullableJsonReader jsonReader, Transaction transaction) {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            if ("headers".equals(key)) {
                transaction.setResponseHeaderSize(jsonReader.nextInt());
            } else if ("body".equals(key)) {
                transaction.setResponseSize(jsonReader.nextLong());
            } else if ("handshake".equals(key)) {
                transaction.setResponseHandshakeSize(jsonReader.nextInt());
            } else {
                logger.warning("Ignoring response size key: " + key);
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
    }

    @SneakyThrows
    private HttpFields readHttpFields(NullableJsonReader jsonReader, String protocolVersion) {
        HttpFields httpFields;
        // Only the exact string "HTTP/2.0" selects Http2Fields. Any other value, including null,
        // gives plain HttpFields.
        if ("HTTP/2.0".equals(protocolVersion)) {
            httpFields = new Http2Fields();
        } else {
            httpFields = new HttpFields();
        }
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            if ("firstLine".equals(key)) {
                httpFields.setFirstLine(jsonReader.nextStringOrNull());
            } else if ("headers".equals(key)) {
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    // Header entries are appended in array order with duplicates kept, which
                    // mirrors writeHeaders.
                    readHeaderLine(jsonReader, httpFields);
                }
                jsonReader.endArray();
            } else {
                logger.warning("Ignoring header key: " + key);
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        return httpFields;
    }

    @SneakyThrows
    private void readHeaderLine(NullableJsonReader jsonReader, Fields httpFields) {
        String name = null;
        String value = null;
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            if ("name".equals(key)) {
                name = jsonReader.nextStringOrNull();
            } else if ("value".equals(key)) {
                value = jsonReader.nextStringOrNull();
            } else {
                logger.warning("Ignoring header line key: " + key);
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        // An entry without a name is dropped. An entry with a name and a null value is still
        // added.
        if (name != null) {
            httpFields.addField(name, value);
        }
    }

    @SneakyThrows
    private BodyContent readBody(NullableJsonReader jsonReader) {
        String bodyText = null;
        String charset = null;
        String encoding = null;
        String encoded = null;
        boolean decoded = false;

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            if ("text".equals(key)) {
                bodyText = jsonReader.nextStringOrNull();
            } else if ("charset".equals(key)) {
                charset = jsonReader.nextStringOrNull();
            } else if ("encoding".equals(key)) {
                encoding = jsonReader.nextStringOrNull();
            } else if ("encoded".equals(key)) {
                encoded = jsonReader.nextStringOrNull();
            } else if ("decoded".equals(key)) {
                decoded = jsonReader.nextBoolean();
            } else {
                logger.warning("Ignoring header key: " + key);
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        // When both text and an encoded form are present, text wins. A null charset is passed to
        // encodeText as it is.
        if (bodyText != null) {
            byte[] bytes = ContentTypes.encodeText(charset, bodyText);
            return new BodyContent(bytes, decoded);
        }

        if (encoding != null) {
            if ("base64".equals(encoding)) {
                // For example, an encoded value of "aGk=" with encoding "base64" gives the two
                // bytes of "hi".
                byte[] bytes = Base64.getDecoder().decode(encoded);
                return new BodyContent(bytes, decoded);
            } else {
                // Any encoding name other than base64 fails the whole import rather than dropping
                // the body.
                throw new IllegalStateException("Unsupported body encoding: " + encoding);
            }
        }

        // A body object with neither text nor an encoding gives null, and the callers then leave
        // the body unset.
        return null;
    }
}
