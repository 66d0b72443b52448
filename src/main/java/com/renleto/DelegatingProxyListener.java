/*
 * Sends each proxy event to one of three listeners, chosen again for every callback: the
 * instance's own ProxyAdapter, a listener attached to the event as an attribute, or the owner's
 * sessionSource. The choice reads event attributes plus owner.session and the global recording
 * settings each time it runs. Events of one transaction can therefore reach different listeners if
 * those values change between callbacks. The two connection callbacks carry no ProxyEvent and do
 * nothing here. The owner's session and sessionSource fields are read directly, so this class
 * depends on them staying accessible within the package.
 */
package com.renleto;

import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ProxyListener;
import com.xk72.proxy.websocket.WebSocketMessage;

class DelegatingProxyListener
        implements ProxyListener {
    /**
     * Fallback for events that must not be recorded or that have no session to go to; created once
     * per instance and used for every such event.
     */
    private final ProxyAdapter defaultListener;

    final ProxyManager owner;

    DelegatingProxyListener(final ProxyManager owner) {
        this.owner = owner;
        defaultListener = new ProxyAdapter();
    }

    /**
     * The checks run in a fixed order, and the first match wins. DONT_RECORD beats everything,
     * including an attached recording listener. Next comes the RECORDING_LISTENER attribute, then
     * the session source. An event carrying both attributes therefore goes to defaultListener.
     */
    private ProxyListener selectListener(ProxyEvent event) {
        if (event.getAttribute("com.xk72.charles.ProxyManager.DONT_RECORD") != null) {
            return defaultListener;
        } else {
            // The attribute value must be a ProxyListener, or the cast throws ClassCastException
            // before any listener is called.
            ProxyListener recordingListener = (ProxyListener) event.getAttribute("com.xk72.charles.ProxyManager.RECORDING_LISTENER");
            if (recordingListener != null) {
                return recordingListener;
            } else if (owner.session != null && isRecorded(event)) {
                // Reached only when no attribute decided, owner.session is non-null and the
                // recording settings accept the location. Because of the null test, isRecorded and
                // its configuration lookup are skipped when there is no session.
                return owner.sessionSource;
            } else {
                return defaultListener;
            }
        }
    }

    /**
     * The recording settings: a location in the exclude list, or outside a non-empty include
     * list, is not recorded.
     */
    private boolean isRecorded(ProxyEvent event) {
        RecordingConfiguration recording = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration();
        Location location = event.toLocation();
        // Example: with an empty ignore list and a record list holding only host a, an event for
        // host b is not recorded. With both lists empty, every location is recorded. A location on
        // the ignore list is never recorded, even if the record list also matches it.
        return !LocationMatcher.matches(location, recording.getIgnoreHosts().getLocationPatterns())
                && (recording.getRecordHosts().isEmpty() || LocationMatcher.matches(location, recording.getRecordHosts().getLocationPatterns()));
    }

    /**
     * Connection-level callbacks have no event to route through selectListener, so no listener
     * receives them.
     */
    @Override
    public void connectionEstablished(Connection connection) {
    }

    @Override
    public void connectionTerminated(Connection connection) {
    }

    @Override
    public void cancelTransaction(ProxyEvent event) {
        selectListener(event).cancelTransaction(event);
    }

    @Override
    public void receivedRequest(ProxyEvent event)
            throws ProxyException {
        selectListener(event).receivedRequest(event);
    }

    @Override
    public void receivedRequestAddress(ProxyEvent event)
            throws ProxyException {
        selectListener(event).receivedRequestAddress(event);
    }

    @Override
    public void receivedRequestHeader(ProxyEvent event)
            throws ProxyAbortException, ProxyDenyException {
        selectListener(event).receivedRequestHeader(event);
    }

    @Override
    public void receivedRequestURL(ProxyEvent event)
            throws ProxyException {
        selectListener(event).receivedRequestURL(event);
    }

    @Override
    public void resolvingRemote(ProxyEvent event) {
        selectListener(event).resolvingRemote(event);
    }

    @Override
    public void connectingToRemote(ProxyEvent event) {
        selectListener(event).connectingToRemote(event);
    }

    @Override
    public void connectedToRemote(ProxyEvent event) {
        selectListener(event).connectedToRemote(event);
    }

    @Override
    public void receivedResponse(ProxyEvent event)
            throws ProxyException {
        selectListener(event).receivedResponse(event);
    }

    @Override
    public void receivedResponseHeader(ProxyEvent event) {
        selectListener(event).receivedResponseHeader(event);
    }


    /**
     * Selection runs again for each body chunk, so chunks of one body go wherever the current
     * attributes and session send them.
     */
    @Override
    public void receivingRequestBody(ProxyEvent event, byte[] buf, int count) {
        selectListener(event).receivingRequestBody(event, buf, count);
    }

    @Override
    public void receivingResponseBody(ProxyEvent event, byte[] buf, int count) {
        selectListener(event).receivingResponseBody(event, buf, count);
    }


    /**
     * WebSocket callbacks use the same per-call routing, keyed on the event that opened the
     * socket.
     */
    @Override
    public void webSocketEstablished(ProxyEvent event) {
        selectListener(event).webSocketEstablished(event);
    }

    @Override
    public void receivingRequestWebSocketMessage(ProxyEvent event, WebSocketMessage message) {
        selectListener(event).receivingRequestWebSocketMessage(event, message);
    }

    @Override
    public void receivingResponseWebSocketMessage(ProxyEvent event, WebSocketMessage message) {
        selectListener(event).receivingResponseWebSocketMessage(event, message);
    }

    @Override
    public void requestWebSocketMessageParsingAborted(ProxyEvent event) {
        selectListener(event).requestWebSocketMessageParsingAborted(event);
    }

    @Override
    public void responseWebSocketMessageParsingAborted(ProxyEvent event) {
        selectListener(event).responseWebSocketMessageParsingAborted(event);
    }

    /**
     * Completion, connect, exception and blocked notices follow the same rule, so a transaction
     * ends at whichever listener is selected at that moment.
     */
    @Override
    public void transactionComplete(ProxyEvent event) {
        selectListener(event).transactionComplete(event);
    }

    @Override
    public void transactionConnect(ProxyEvent event) {
        selectListener(event).transactionConnect(event);
    }

    @Override
    public void transactionException(ProxyEvent event) {
        selectListener(event).transactionException(event);
    }

    @Override
    public void transactionBlocked(ProxyEvent event) {
        selectListener(event).transactionBlocked(event);
    }
}
