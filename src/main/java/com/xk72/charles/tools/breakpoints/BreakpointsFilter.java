package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.model.ProxyEventCopier;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A Charles tool filter that holds matching requests and responses at a
 * breakpoint until the user releases them.
 */
class BreakpointsFilter extends ProxyAdapter implements CharlesToolFilter {

    /**
     * Receives each hit through fireBreakpoint; this filter then blocks until the hit is released.
     */
    private final BreakpointsTool tool;

    /**
     * Event attribute set when a header matches, so the later full-message callback knows to stop
     * and clear it.
     */
    private static final String BREAKPOINT_MARK_KEY = "Mark of the Breakpoint filter";

    private List<BreakpointsTool.BreakpointsConfiguration.Breakpoint> requestBreakpoints;
    private List<BreakpointsTool.BreakpointsConfiguration.Breakpoint> responseBreakpoints;

    public BreakpointsFilter(BreakpointsTool tool) {
        this.tool = tool;
    }

    @Override
    public void update(Configuration configuration) {
        // The cast assumes the configuration always comes from the breakpoints tool.
        final BreakpointsTool.BreakpointsConfiguration breakpointsConfiguration = (BreakpointsTool.BreakpointsConfiguration) configuration;

        // Fresh lists replace the old ones instead of being cleared, so a concurrent reader keeps
        // the previous set.
        requestBreakpoints = new ArrayList<BreakpointsTool.BreakpointsConfiguration.Breakpoint>();
        responseBreakpoints = new ArrayList<BreakpointsTool.BreakpointsConfiguration.Breakpoint>();

        for (BreakpointsTool.BreakpointsConfiguration.Breakpoint breakpoint : breakpointsConfiguration.getBreakpoints()) {
            // A breakpoint may land in both lists when it is both request and response; disabled
            // or location-less ones are skipped.
            if (breakpoint.isEnabled() && breakpoint.getLocation() != null) {
                if (breakpoint.isRequest()) {
                    requestBreakpoints.add(breakpoint);
                }
                if (breakpoint.isResponse()) {
                    responseBreakpoints.add(breakpoint);
                }
            }
        }
    }

    @Override
    public int getOrder() {
        // Runs after filters with a lower order, so the user sees the message as the other filters
        // left it.
        return Integer.MAX_VALUE - 1;
    }

    /**
     * Merges a BreakpointHit object into a ProxyEvent.
     * <p/>
     * The method, file, protocol version and headers of the transaction are
     * copied into the event.
     * <p/>
     * The body of the event comes from BreakpointHit's request or response
     * body. Which body is used depends on the BreakpointHit's
     * {@link com.xk72.charles.tools.breakpoints.BreakpointHit#getType()} method.
     *
     * @param hit   A BreakpointHit holding values entered by the user.
     * @param event A ProxyEvent.
     */
    private void applyBreakpoint(BreakpointHit hit, ProxyEvent event) {
        final Transaction hitTx = hit.getTransaction();

        final byte[] body;
        // Type 1 marks a request hit and 2 a response hit, as built in receivedRequest and
        // receivedResponse.
        if (hit.getType() == 1) {
            // Update the real request header fields based on the tx values.
            // But only if, at the start, the event had an absolute URI.
            // See {@link #hasAbsoluteRequestUri}.
            final boolean absolute = hasAbsoluteRequestUri(event);
            final HttpFields requestHeaders = (HttpFields) hitTx.getRequestHeader();
            if (absolute) {
                requestHeaders.setRequestFields(hitTx.getMethod(), event.getProtocol(), // Using the event's protocol,
                        event.getHost(), // host
                        event.getPort(), // and port
                        hitTx.getFile(), hitTx.getProtocolVersion(), true);
            } else {
                requestHeaders.setRequestFields(hitTx.getMethod(), hitTx.getProtocol(), hitTx.getHost(), hitTx.getPort(), hitTx.getFile(), hitTx.getProtocolVersion(), false);
            }

            // Update the real request body bytes based on the tx values.
            body = hitTx.getRequestBody();
        } else {
            // Update the real response body bytes based on the tx values.
            body = hitTx.getResponseBody();
        }

        // copy method, file, protocol version and headers
        copyTransactionToEvent(hitTx, event);

        // A null body empties the buffer with length 0, so no stale bytes are forwarded.
        if (body != null) {
            event.setReceivingBuffer(body);
            event.setReceivingBufferLength(body.length);
        } else {
            event.setReceivingBuffer(null);
            event.setReceivingBufferLength(0);
        }
    }

    /**
     * Determines whether the request URI that was originally present in the
     * ProxyEvent was an absolute URI (e.g. "https://host.example/file.txt").
     * <p/>
     * This is checked on the request header's request string.
     *
     * @param event The ProxyEvent with the original URI.
     * @return True if the original URI was the absolute form, otherwise false.
     */
    private boolean hasAbsoluteRequestUri(ProxyEvent event) {
        final Fields requestHeaders = event.getRequestHeader();
        // Http2Fields is excluded even though it is an HttpFields.
        if (!(requestHeaders instanceof HttpFields) || (requestHeaders instanceof Http2Fields)) {
            // only HTTP/1 headers are checked
            return false;
        }

        try {
            // Only a leading "/" counts as relative, so "*" or an authority form reads as
            // absolute.
            boolean relative = ((HttpFields) requestHeaders).getRequestString().startsWith("/");
            return !relative;
        } catch (Exception ignore) {
            // assume it was relative.
            return false;
        }
    }

    /**
     * Scheme holds a method name: a matching breakpoint with a non-empty scheme hits only when the
     * event method equals it, ignoring case; an empty scheme hits any method.
     */
    private boolean matchesBreakpoint(ProxyEvent event, List<BreakpointsTool.BreakpointsConfiguration.Breakpoint> breakpoints) {
        final Collection<BreakpointsTool.BreakpointsConfiguration.Breakpoint> set = LocationMatcher.findMatching(event.toLocation(), breakpoints);
        if (!set.isEmpty()) {
            for (BreakpointsTool.BreakpointsConfiguration.Breakpoint breakpoint : set) {
                if (breakpoint.getScheme() != null && breakpoint.getScheme().length() > 0) {
                    if (event.getMethod() != null && event.getMethod().equalsIgnoreCase(breakpoint.getScheme())) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies header data and method of the Transaction to the ProxyEvent.
     *
     * @param t     The source Transaction.
     * @param event The target ProxyEvent.
     */
    public static void copyTransactionToEvent(Transaction t, ProxyEvent event) {
        event.setMethod(t.getMethod());
        event.setFile(t.getFile());
        event.setProtocolVersion(t.getProtocolVersion());

        // Headers are cloned so later edits to the transaction do not change the event, or the
        // reverse.
        event.setRequestHeader(t.getRequestHeader() != null ? t.getRequestHeader().clone() : null);
        event.setResponseHeader(t.getResponseHeader() != null ? t.getResponseHeader().clone() : null);
    }

    public void receivedRequestHeader(ProxyEvent event) {
        if (matchesBreakpoint(event, requestBreakpoints)) {
            markForBreakpoint(event);
            // The whole body must be buffered so it can be shown and edited before release.
            event.setBufferRequestBody();
        }
    }

    public void receivedRequest(ProxyEvent event) throws ProxyException {
        if (isMarkedForBreakpoint(event)) {
            // Cleared first so the same event cannot hit again.
            clearBreakpointMark(event);

            final Transaction t = new Transaction();
            ProxyEventCopier.copyEventToTransaction(t, event);
            t.setRequestBody(event.getReceivingBuffer());

            final BreakpointHit breakpointHit = new BreakpointHit(t, 1);

            // send it off and wait...
            tool.fireBreakpoint(breakpointHit);
            // Blocks this proxy thread until the user releases the hit; a cancelled hit passes the
            // message on unchanged, and an aborted one throws.
            awaitRelease(breakpointHit);

            if (!breakpointHit.isCancelled() && !breakpointHit.isAborted()) {
                applyBreakpoint(breakpointHit, event);
            } else if (breakpointHit.isAborted()) {
                throw new ProxyException("Request aborted by breakpoint");
            }
        }
    }

    public void receivedResponseHeader(ProxyEvent event) {
        if (matchesBreakpoint(event, responseBreakpoints)) {
            markForBreakpoint(event);

            // buffer the whole response body.
            event.setBufferResponseBody();

            // ask for the response body to be decoded.
            event.setWantResponseBodyDecoded();

        }
    }

    public void receivedResponse(ProxyEvent event) throws ProxyException {
        if (isMarkedForBreakpoint(event)) {
            clearBreakpointMark(event);

            final Transaction t = new Transaction();
            ProxyEventCopier.copyEventToTransaction(t, event);
            t.setResponseBody(event.getReceivingBuffer());

            final BreakpointHit breakpointHit = new BreakpointHit(t, 2);

            // send it off and wait...
            tool.fireBreakpoint(breakpointHit);
            awaitRelease(breakpointHit);

            if (!breakpointHit.isCancelled() && !breakpointHit.isAborted()) {
                applyBreakpoint(breakpointHit, event);
            } else if (breakpointHit.isAborted()) {
                throw new ProxyException("Response aborted by breakpoint");
            }

        }
    }

    /**
     * Loops on isReleased to survive spurious wakeups; interrupts are swallowed, so only a release
     * ends the wait.
     */
    private void awaitRelease(BreakpointHit breakpointHit) {
        synchronized (breakpointHit) {
            while (!breakpointHit.isReleased()) {
                try {
                    breakpointHit.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    private void markForBreakpoint(ProxyEvent event) {
        event.setAttribute(BREAKPOINT_MARK_KEY, Boolean.TRUE);
        // Tags the event with the tool name for display.
        event.addTag(tool.getName());
    }

    private void clearBreakpointMark(ProxyEvent event) {
        event.removeAttribute(BREAKPOINT_MARK_KEY);
    }

    private boolean isMarkedForBreakpoint(ProxyEvent event) {
        return Boolean.TRUE.equals(event.getAttribute(BREAKPOINT_MARK_KEY));
    }

}
