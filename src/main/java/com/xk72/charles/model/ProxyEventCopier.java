/*
 * Each public method is called for one stage of a proxied exchange with the Transaction recording
 * it and the event in its current state. All of them start with copyState, which overwrites most
 * of the transaction's fields, so each stage replaces what the previous one copied. Streamed body
 * chunks go into TransactionBody stores that are created on the first chunk and closed by later
 * stages. Buffered stages swap in a copy of the event's receiving buffer. Most stages then fire a
 * model change, after leaving the lock on t.
 */
package com.xk72.charles.model;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Copies what a proxy event knows at each stage of an exchange into the Transaction recorded for
 * it. Every stage refreshes the event's state (location, headers, times, sizes, addresses, status,
 * TLS details); the body and message stages add their data, and the change is announced to the
 * transaction's listeners.
 */
public class ProxyEventCopier {

    /**
     * List attribute of TransactionProperty values that the recorded transaction takes as its
     * properties.
     */
    public static final String transactionPropertiesKey = "com.xk72.charles.model.TransactionProperties";

    /**
     * The header and connection stages only refresh state and, unlike the body stages, copy
     * without holding t's lock.
     */
    public static void copyInitial(Transaction t, ProxyEvent e) {
        copyState(t, e);
        changed(t);
    }

    public static void copyRequestHeader(Transaction t, ProxyEvent e) {
        copyState(t, e);
        changed(t);
    }

    public static void copyResolvingRemote(Transaction t, ProxyEvent e) {
        copyState(t, e);
        changed(t);
    }

    public static void copyConnectingToRemote(Transaction t, ProxyEvent e) {
        copyState(t, e);
        changed(t);
    }

    public static void copyConnectedToRemote(Transaction t, ProxyEvent e) {
        copyState(t, e);
        changed(t);
    }

    /**
     * The lock keeps the null check, the creation of the store and the write from interleaving
     * with other stages that lock t and close the same store.
     */
    public static void copyRequestBody(Transaction t, ProxyEvent e, byte[] buffer, int bytes) {
        synchronized (t) {
            copyState(t, e);
            // A null buffer or a count of zero or less refreshes state only and never creates a
            // store.
            if (buffer != null && bytes > 0) {
                // The first real chunk passes null to setRequestBody and creates the store; later
                // chunks only append to it.
                if (t.requestBodyStore == null) {
                    t.setRequestBody(null);
                    t.requestBodyStore = new TransactionBody();
                }
                t.requestBodyStore.write(buffer, bytes);
                // Each chunk is logged with the current time and its byte count for the request
                // flow.
                t.requestFlow.recordObservation(System.currentTimeMillis(), bytes);
            }
        }
        // Fired outside the synchronized block, so listeners run without t's lock held.
        changed(t);
    }

    /**
     * A buffered request body (one the filters could see and change) replaces what was streamed.
     */
    public static void copyReceivedRequest(Transaction t, ProxyEvent e) {
        synchronized (t) {
            copyState(t, e);
            if (t.requestBodyStore != null) {
                // The streamed store is closed before any buffered body is set.
                t.requestBodyStore.finishWriting();
            }
            if (e.getReceivingBuffer() != null) {
                // Only the first getReceivingBufferLength bytes are copied, e.g. a 8192-byte
                // buffer holding 300 bytes gives a 300-byte body, and the transaction keeps its
                // own array.
                t.setRequestBody(Arrays.copyOf(e.getReceivingBuffer(), e.getReceivingBufferLength()));
            }
        }
        changed(t);
    }

    public static void copyResponseHeader(Transaction t, ProxyEvent e) {
        synchronized (t) {
            copyState(t, e);
            // The request store is also closed when the response header arrives, so it gets closed
            // even when copyReceivedRequest never ran.
            if (t.requestBodyStore != null) {
                t.requestBodyStore.finishWriting();
            }
        }
        changed(t);
    }

    /**
     * t is null when the event was cancelled; the data is then dropped.
     */
    public static void copyResponseBody(Transaction t, ProxyEvent e, byte[] buffer, int bytes) {
        // Returning before the synchronized block is needed, because synchronizing on null throws
        // NullPointerException.
        if (t == null) {
            return;
        }
        synchronized (t) {
            copyState(t, e);
            if (buffer != null && bytes > 0) {
                if (t.responseBodyStore == null) {
                    t.setResponseBody(null);
                    t.responseBodyStore = new TransactionBody();
                }
                t.responseBodyStore.write(buffer, bytes);
                t.responseFlow.recordObservation(System.currentTimeMillis(), bytes);
            }
        }
        changed(t);
    }

    public static void copyReceivedResponse(Transaction t, ProxyEvent e) {
        synchronized (t) {
            copyState(t, e);
            if (t.responseBodyStore != null) {
                t.responseBodyStore.finishWriting();
            }
            if (e.getReceivingBuffer() != null) {
                t.setResponseBody(Arrays.copyOf(e.getReceivingBuffer(), e.getReceivingBufferLength()));
            }
        }
        changed(t);
    }

    public static void copyWebSocketEstablished(Transaction t, ProxyEvent e) {
        copyState(t, e);
        // Sets the flag even when copyState already set it from the event.
        t.setWebSocket(Boolean.TRUE);
        changed(t);
    }

    /**
     * Transaction fires its own change for a new message.
     */
    public static void copyRequestWebSocketMessage(Transaction t, ProxyEvent e, WebSocketMessage message) {
        // No lock and no model change here; a message with null content records nothing in the
        // flow.
        copyState(t, e);
        t.addClientWebSocketMessage(message);
        if (message.getContent() != null) {
            t.requestFlow.recordObservation(System.currentTimeMillis(), message.getContent().length);
        }
    }

    public static void copyResponseWebSocketMessage(Transaction t, ProxyEvent e, WebSocketMessage message) {
        copyState(t, e);
        t.addServerWebSocketMessage(message);
        if (message.getContent() != null) {
            t.responseFlow.recordObservation(System.currentTimeMillis(), message.getContent().length);
        }
    }

    /**
     * The abort stages only refresh state.
     */
    public static void copyRequestWebSocketParsingAborted(Transaction t, ProxyEvent e) {
        copyState(t, e);
        changed(t);
    }

    public static void copyResponseWebSocketParsingAborted(Transaction t, ProxyEvent e) {
        copyState(t, e);
        changed(t);
    }

    /**
     * The last stage: bodies are closed, notes and properties carried over, and the connection is
     * let go.
     */
    public static void copyTransactionComplete(Transaction t, ProxyEvent e) {
        // All four steps run under one lock, so no other locked stage sees bodies closed but notes
        // or properties not yet merged.
        synchronized (t) {
            copyState(t, e);
            finishBodies(t);
            copyNotesAndProperties(t, e);
            t.clearChannel();
        }
        changed(t);
    }

    /**
     * Fills t with everything e holds, including its receiving buffer as the body of the side the
     * event has reached.
     */
    public static void copyEventToTransaction(Transaction t, ProxyEvent e) {
        synchronized (t) {
            copyState(t, e);
            finishBodies(t);
            if (e.getReceivingBuffer() != null) {
                byte[] body = Arrays.copyOf(e.getReceivingBuffer(), e.getReceivingBufferLength());
                // Status RECEIVED_RESPONSE_HEADER or any later one puts the buffer in the response
                // body; a null or earlier status puts it in the request body.
                if (e.getStatus() != null && !e.getStatus().before(ProxyEventStatus.RECEIVED_RESPONSE_HEADER)) {
                    t.setResponseBody(body);
                } else {
                    t.setRequestBody(body);
                }
            }
            // Unlike copyTransactionComplete, the channel is left in place.
            copyNotesAndProperties(t, e);
        }
        changed(t);
    }

    /**
     * Each store is closed only if one was created.
     */
    private static void finishBodies(Transaction t) {
        if (t.requestBodyStore != null) {
            t.requestBodyStore.finishWriting();
        }
        if (t.responseBodyStore != null) {
            t.responseBodyStore.finishWriting();
        }
    }

    private static void changed(Transaction t) {
        // The event names t as its source and has no subject.
        t.fireModelListenerModelChanged(new ModelEvent(t));
    }

    private static Fields cloneFields(Fields fields) {
        // The transaction gets its own clone rather than the event's Fields object.
        return fields != null ? fields.clone() : null;
    }

    private static <T> List<T> copyList(List<T> list) {
        // A new list with the same elements; null stays null.
        return list != null ? new ArrayList<T>(list) : null;
    }

    private static void copyState(Transaction t, ProxyEvent e) {
        // These setters run unconditionally, so a null in the event overwrites any value copied
        // before.
        t.setMethod(e.getMethod());
        t.setProtocol(e.getProtocol());
        t.setProtocolVersion(e.getProtocolVersion());
        t.setHost(e.getHost());
        t.setPort(e.getPort());
        // port keeps the event's own value, while actualPort takes the port or the scheme default.
        t.setActualPort(e.getPortOrDefault());
        t.setFile(e.getFile());

        t.setStartTime(e.getStartTime());
        t.setEndTime(e.getEndTime());
        t.setRequestBeginTime(e.getRequestBeginTime());
        t.setRequestCompleteTime(e.getRequestCompleteTime());
        t.setResponseBeginTime(e.getResponseBeginTime());
        t.setDnsDuration(e.getDnsDuration());
        t.setConnectDuration(e.getConnectDuration());
        t.setSslDuration(e.getSslDuration());

        t.setRequestHeader(cloneFields(e.getRequestHeader()));
        t.setResponseHeader(cloneFields(e.getResponseHeader()));
        t.setRequestSize(e.getRequestSize());
        t.setResponseSize(e.getResponseSize());
        t.setRequestHeaderSize(e.getRequestHeaderSize());
        t.setResponseHeaderSize(e.getResponseHeaderSize());
        t.setRequestHandshakeSize(e.getRequestHandshakeSize());
        t.setResponseHandshakeSize(e.getResponseHandshakeSize());
        t.setRequestBodyDecoded(e.isRequestBodyDecoded());
        t.setResponseBodyDecoded(e.isResponseBodyDecoded());

        t.setClientAddress(e.getClientAddress());
        t.setClientPort(e.getClientPort());
        t.setClientLocalPort(e.getClientLocalPort());
        t.setRemoteAddress(e.getRemoteAddress());
        t.setRemoteLocalPort(e.getRemoteLocalPort());

        t.setKeptAlive(e.isKeptAlive());
        t.setClientKeptAlive(e.isClientKeptAlive());
        t.setTunnel(e.isTunnel());
        // The WebSocket flag is only ever turned on here, never off.
        if (e.isWebSocket()) {
            t.setWebSocket(Boolean.TRUE);
        }

        // A stage whose event has no status keeps the status copied before.
        if (e.getStatus() != null) {
            t.setStatus(e.getStatus());
        }
        t.setException(e.getException());

        t.setCipherSuite(e.getCipherSuite());
        t.setClientCipherSuite(e.getClientCipherSuite());
        t.setClientProposedCipherSuites(copyList(e.getClientProposedCipherSuites()));
        t.setProposedCipherSuites(copyList(e.getProposedCipherSuites()));
        t.setSslProtocol(e.getSslProtocol());
        t.setProposedSslProtocol(e.getProposedSslProtocol());
        t.setClientSslProtocol(e.getClientSslProtocol());
        t.setClientProposedSslProtocol(e.getClientProposedSslProtocol());
        t.setSslSessionID(e.getSslSessionID());
        t.setClientSslSessionID(e.getClientSslSessionID());
        t.setProposedSslSessionID(e.getProposedSslSessionID());
        t.setClientProposedSslSessionID(e.getClientProposedSslSessionID());
        t.setClientProposedAlpnProtocols(copyList(e.getClientProposedAlpnProtocols()));
        t.setProposedAlpnProtocols(copyList(e.getProposedAlpnProtocols()));
        // Once set, the ALPN protocol is not cleared by a later event without one.
        if (e.getAlpnProtocol() != null) {
            t.setAlpnProtocol(e.getAlpnProtocol());
        }
        t.setServerCertificates(copyList(e.getServerCertificates()));
        t.setClientCertificates(copyList(e.getClientCertificates()));
        t.setClientProposedExtensions(copyList(e.getClientProposedExtensions()));
        t.setClientExtensions(copyList(e.getClientExtensions()));
        t.setProposedExtensions(copyList(e.getProposedExtensions()));
        t.setServerExtensions(copyList(e.getServerExtensions()));
        t.setSslAlert(e.getSslAlert());

        // Attributes are replaced only when the event has them.
        if (e.getConnectionAttributes() != null) {
            t.setConnectionAttributes(e.getConnectionAttributes());
        }
        // Tags are added one by one, never removed.
        if (e.getTags() != null) {
            for (String tag : e.getTags()) {
                t.addTag(tag);
            }
        }
    }

    private static void copyNotesAndProperties(Transaction t, ProxyEvent e) {
        List<?> notes = e.getListAttribute(ProxyEvent.NOTES_ATTRIBUTE);
        if (notes != null) {
            for (Object note : notes) {
                // Null notes are skipped, and a note the transaction's notes already contain is
                // not appended again, so running this twice adds nothing new.
                if (note != null && (t.getNotes() == null || !t.getNotes().contains(note.toString()))) {
                    t.appendNotes(note.toString());
                }
            }
        }
        List<?> properties = e.getListAttribute(transactionPropertiesKey);
        if (properties != null) {
            for (Object o : properties) {
                // Every element is cast to TransactionProperty; any other type fails with
                // ClassCastException.
                TransactionProperty property = (TransactionProperty) o;
                t.putProperty(property.getName(), property.getValue());
            }
        }
    }
}
