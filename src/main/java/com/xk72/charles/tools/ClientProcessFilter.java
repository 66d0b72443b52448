/*
 * Adds a note naming the local client process to matching requests. The process name is looked up
 * once per connection and stored on the Connection. The lookup happens either when the connection
 * is established, if tracking is enabled, or on the first matching request URL. On Windows the
 * lookup uses both the remote and the local endpoint, and elsewhere only the remote one. A failed
 * lookup stores a sentinel, so that connection is not looked up again and its events get no note.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.nativesupport.OperatingSystem;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ConnectionStreams;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

public class ClientProcessFilter extends ProxyAdapter implements CharlesToolFilter {

    /**
     * Event attribute set when the note is added, so repeated URL callbacks for one event add at
     * most one note and one tag.
     */
    private static final String MATCHED_KEY = "ClientProcessFilter.MATCHED";

    private static final String NOT_AVAILABLE = "**Unavailable**";

    /**
     * Fixed at construction: true only on Windows, which selects the two-endpoint native lookup.
     */
    private final boolean nativeLookupEnabled = OperatingSystem.isWindows();

    final ClientProcessTool tool;

    public ClientProcessFilter(ClientProcessTool tool) {
        this.tool = tool;
    }

    @Override
    public void update(Configuration config) {
    }

    @Override
    public void connectionEstablished(Connection connection) {
        if (!tool.isConnectionTrackingEnabled())
            return;
        assignConnectionProcess(connection);
    }

    @Override
    public void receivedRequestURL(ProxyEvent event) {
        if (tool.matchesEvent(event))
            tagEvent(event);
    }

    private void tagEvent(ProxyEvent event) {
        Connection connection = event.getConnection();
        if (connection != null) {
            if (connection.getClientProcess() == null) {
                assignConnectionProcess(connection);
            }
            noteProcess(event, connection.getClientProcess());
        }
    }

    private void noteProcess(ProxyEvent event, String processName) {
        // NOT_AVAILABLE is a sentinel, so it is compared by identity
        if (processName != NOT_AVAILABLE) {
            if (event.getAttribute(MATCHED_KEY) == null) {
                event.setAttribute(MATCHED_KEY, Boolean.TRUE);
                event.addToListAttribute("com.xk72.charles.NOTES", "Client Process: " + processName);
                event.addTag(tool.getName());
            }
        }
    }

    private void assignConnectionProcess(Connection connection) {
        connection.setClientProcess(lookupProcess(connection.getStreams()));
    }

    private String lookupProcess(ConnectionStreams connection) {
        String remoteEndpoint = connection.getRemoteAddress().getHostAddress() + ":" + connection.getRemotePort();
        String processName;
        if (nativeLookupEnabled)
            processName = ClientProcessTool.findProcessForConnection(
                    remoteEndpoint,
                    connection.getLocalAddress().getHostAddress() + ":" + connection.getLocalPort());
        else
            processName = ClientProcessTool.getProcessNameForPort(remoteEndpoint);
        if (processName == null)
            processName = NOT_AVAILABLE;
        return processName;
    }

    @Override
    public int getOrder() {
        return 100;
    }

}
