/*
 * Applies the rewrite tool's active rule sets to proxied traffic as the proxy reports each stage
 * of an exchange. update compiles every active set into an index. receivedRequestURL marks each
 * event with the indexes whose location matches and applies their URL rules; the later header and
 * body callbacks act only on marked indexes. Header callbacks apply header rules and, when a
 * marked set has body rules and the message is eligible, ask for the body to be buffered; the body
 * callbacks then decode, rewrite and re-encode it. Events changed at any stage get the tag given
 * at construction.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RewriteFilter extends ProxyAdapter implements CharlesToolFilter {
    /** Logger */
    static final Logger logger = Logger.getLogger("com.xk72.charles.tools.rewrite.RewriteFilter");
    /** Ruleset matchers */
    private RewriteSetIndex[] matchers;
    /**
     * Copied from the configuration on each update; when true, each rule is logged before it is
     * tried.
     */
    boolean debugging;
    /** Tag added to events changed by this filter */
    private final String tag;

    public RewriteFilter(final String tag) {

        this.tag = tag;
    }

    @Override
    public void update(final Configuration configuration) {
        // Compile matchers
        final RewriteConfiguration rewriteConfiguration = (RewriteConfiguration) configuration;
        // The cast requires a RewriteConfiguration. Only sets whose isActive is true are compiled.
        // The array is replaced as a whole, so a callback loop already running over the old array
        // finishes on it.
        final List<RewriteSetIndex> list = new ArrayList<>();
        for (final RewriteSet set : rewriteConfiguration.getSets()) {
            if (set.isActive()) {
                list.add(new RewriteSetIndex(this, set));
            }
        }
        this.matchers = new RewriteSetIndex[list.size()];
        list.toArray(this.matchers);

        this.debugging = rewriteConfiguration.isDebugging();
    }

    @Override
    public int getOrder() {
        return ORDER;
    }

    /**
     * Logs the specified message if logging is enabled.
     *
     * @param event
     * 		The event
     * @param message
     * 		The message to log
     */
    private void log(final ProxyEvent event, final String message) {
        logDetail(event, message, null);
    }

    /**
     * Logs the specified message if logging is enabled.
     *
     * @param event
     * 		The event
     * @param message
     * 		The message to log
     * @param detail
     * 		Optional detail appended to the message
     */
    private void logDetail(final ProxyEvent event, final String message, final String detail) {
        // The level check skips building the string when INFO is off. Callers also check
        // debugging, so both must allow it for a line to appear.
        if (logger.isLoggable(Level.INFO)) {
            logger.info(event + "\t" + message + (detail != null ? "\t" + detail : ""));
        }
    }

    @Override
    public void receivedRequestAddress(final ProxyEvent event) {
        // Runs when only the address is known. If a ruleset matching the host has URL rules, the
        // event gets the push-promise-disabling attribute, with the reason as its value.
        for (final RewriteSetIndex matcher : this.matchers) {
            if (matcher.matchesHost(event)) {
                if (matcher.getOtherRules().length > 0) {
                    event.setAttribute("Http2ProxyHandler.disablePushPromise",
                        "Push promise disabled due to matching Rewrite URL rules.");
                }
            }
        }
    }

    @Override
    public void receivedRequestURL(final ProxyEvent event) {
        for (final RewriteSetIndex ruleset : this.matchers) {
            // Using the index object as the attribute key records that this ruleset's location
            // matched. processHeaders and processBodies apply a ruleset only when this mark is
            // present, so this callback must run before them.
            if (ruleset.matchesLocation(event)) {
                event.setAttribute(ruleset, Boolean.TRUE);

                // Match URL rewrite rules now and tag the result
                for (final CompiledRewriteRule rule : ruleset.getOtherRules()) {
                    if (this.debugging) {
                        log(event, "Testing: " + rule);
                    }
                    if (rule.applyToEvent(event)) {
                        event.addTag(this.tag);
                    }
                }
            }
        }

        for (final RewriteSetIndex ruleset : this.matchers) {
            if (ruleset.matchesLocation(event)) {
                event.setAttribute(ruleset, Boolean.TRUE);
            }
        }
    }

    @Override
    public void receivedRequestHeader(final ProxyEvent event) {
        processHeaders(event, true);
    }

    private boolean isRequestEligible(final ProxyEvent event) {
        return true;
    }

    private boolean isResponseEligible(final ProxyEvent event) {
        // Responses with no header or no content type are eligible. Image, audio, Flash and
        // octet-stream types are excluded, as is video unless the type ends in -asf. For example,
        // video/x-ms-asf and text/html are eligible, while video/mp4 and image/png are not.
        if (event.getResponseHeader() != null) {
            final String contentType = ContentTypes.getContentType(event.getResponseHeader());
            return (contentType == null
                || !((contentType.startsWith("image/") || contentType.startsWith("audio/") || (contentType
                .startsWith("video/") && !contentType.endsWith("-asf"))
                || contentType.equals("application/x-shockwave-flash") || contentType
                .equals("application/octet-stream"))));
        }

        return true;
    }

    @Override
    public void receivedResponseHeader(final ProxyEvent event) {
        processHeaders(event, false);
    }

    private void processHeaders(final ProxyEvent event, final boolean request) {
        // Becomes true when any marked ruleset has body match rules for this direction, and
        // decides whether the body gets buffered.
        boolean bodyRules = false;
        
        // Header rules
        Fields header = request ? event.getRequestHeader() : event.getResponseHeader();
        if (header != null) {
            for (final RewriteSetIndex ruleset : this.matchers) {
                // Only rulesets marked in receivedRequestURL take part. Their header rules run
                // against the header fields, and the tag is added if any rule reports a match.
                if (event.getAttribute(ruleset) != null) {
                    if (matchHeaders(event, header, request ? ruleset.getRequestRules() : ruleset.getResponseRules())) {
                        event.addTag(this.tag);
                    }
                    
                    CompiledRewriteRule[] matchRules = request ? ruleset.getMatchRequestRules() : ruleset.getMatchResponseRules();
                    
                    if (!bodyRules && matchRules.length > 0) {
                        bodyRules = true;
                    }
                }
            }
        }
        
        // With no header, no ruleset is checked, bodyRules stays false and nothing is buffered.
        boolean eligible = request ? isRequestEligible(event) : isResponseEligible(event);
        if (bodyRules) {
            if (eligible) {
                if (request) {
                    // The flag set here is what processBodies checks, so a body that was not
                    // eligible at header time is never rewritten.
                    event.setAttribute(REQUEST_BODY_RULES_MATCH_KEY, Boolean.TRUE);
                    event.setBufferRequestBody();
                } else {
                    event.setWantResponseBodyDecoded();
                    event.setAttribute(RESPONSE_BODY_RULES_MATCH_KEY, Boolean.TRUE);
                    event.setBufferResponseBody();
                }
            } else if (this.debugging) {
                log(event, "Not eligible for body rules");
            }
        }
    }

    @Override
    public void receivedRequest(final ProxyEvent event) {
        processBodies(event, true);
    }

    @Override
    public void receivedResponse(final ProxyEvent event) {
        processBodies(event, false);
    }
    
    private void processBodies(final ProxyEvent event, final boolean request) {
        // Acts only when processHeaders set the flag for this direction and a receiving buffer
        // exists.
        if (request ? event.getAttribute(REQUEST_BODY_RULES_MATCH_KEY) != null : event.getAttribute(RESPONSE_BODY_RULES_MATCH_KEY) != null) {
            if (event.getReceivingBuffer() != null) {
                Fields header = request ? event.getRequestHeader() : event.getResponseHeader();
                // The charset is read once from the header and used for every ruleset.
                String charset = header != null ? ContentTypes.getCharset(header) : null;

                // Body rules
                for (final RewriteSetIndex ruleset : this.matchers) {
                    if (event.getAttribute(ruleset) != null) {
                        CompiledRewriteRule[] rules = request ? ruleset.getMatchRequestRules() : ruleset.getMatchResponseRules();
                        if (rules.length > 0) {
                            String body;
                            if (charset != null) {
                                try {
                                    body = new String(event.getReceivingBuffer(), 0, event.getReceivingBufferLength(), charset);
                                } catch (final UnsupportedEncodingException ex) {
                                    // Ignore this and carry on
                                    try {
                                        body = new String(event.getReceivingBuffer(), 0, event.getReceivingBufferLength(), "ISO-8859-1");
                                    } catch (final UnsupportedEncodingException ex2) {
                                        body = new String(event.getReceivingBuffer(), 0, event.getReceivingBufferLength());
                                    }
                                }
                            } else {
                                // ISO-8859-1 maps each byte from 0 to 255 to one char and back, so
                                // bytes that no rule touches come out unchanged after re-encoding.
                                try {
                                    // Try Latin1 to preserve the byte values
                                    body = new String(event.getReceivingBuffer(), 0, event.getReceivingBufferLength(), "ISO-8859-1");
                                } catch (final UnsupportedEncodingException ex2) {
                                    body = new String(event.getReceivingBuffer(), 0, event.getReceivingBufferLength());
                                }
                            }
    
                            // Kept to detect whether the rules changed anything; an unchanged body
                            // is not re-encoded, so its bytes stay exactly as received.
                            final String original = body;
                            
                            // Rules run in array order, and each receives the body returned by the
                            // one before, so one rule can match the output of another.
                            for (final CompiledRewriteRule actualRule : rules) {
                                if (this.debugging) {
                                    log(event, "Running: " + actualRule);
                                }
    
                                // Apply ONE rule at a time, and log if required
                                body = actualRule.applyToBody(event, body);
                            }

                            if (!original.equals(body)) {
                                byte[] buffer;
                                // Re-encodes with the declared charset, or with ISO-8859-1 when
                                // none was declared; either falls back to the platform default if
                                // unsupported.
                                if (charset != null) {
                                    try {
                                        buffer = body.getBytes(charset);
                                    } catch (final UnsupportedEncodingException ex) {
                                        buffer = body.getBytes();
                                    }
                                } else {
                                    try {
                                        buffer = body.getBytes("ISO-8859-1");
                                    } catch (final UnsupportedEncodingException ex) {
                                        buffer = body.getBytes();
                                    }
                                }
    
                                // The buffer and its length are replaced together, because a rule
                                // that changes the text length changes the byte count.
                                event.setReceivingBuffer(buffer);
                                event.setReceivingBufferLength(buffer.length);

                                event.addTag(this.tag);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests the given array of rules against associated headers.
     *
     * @param proxyEvent
     * 		The event
     * @param fields
     * 		Headers
     * @param rules
     * 		Rules to test
     * @return Whether any rule matched
     */
    private boolean matchHeaders(final ProxyEvent proxyEvent, final Fields fields, final CompiledRewriteRule[] rules) {
        // Every rule is tried even after a match, so all header rules apply; the result is true if
        // at least one returned true.
        boolean result = false;
        for (final CompiledRewriteRule rewriteRule : rules) {
            if (this.debugging) {
                log(proxyEvent, "Testing: " + rewriteRule);
            }
            if (rewriteRule.applyToHeaders(proxyEvent, fields, "header")) {
                result = true;
            }
        }

        return result;
    }

    /** Filter order */
    public static final int ORDER = 12;

    /** Request body flag */
    private static final String REQUEST_BODY_RULES_MATCH_KEY = "RewriteFilter.REQUEST_BODY_RULES_MATCH";

    /** Response body flag */
    private static final String RESPONSE_BODY_RULES_MATCH_KEY = "RewriteFilter.RESPONSE_BODY_RULES_MATCH";
}
