/*
 * Defines the tool that stops caching of proxied traffic, plus the abstract filter that rewrites
 * the headers. Its name, description and help text come from the resource bundle. Subclasses of
 * NoCachingFilter decide through isActiveFor which events are rewritten, and only non-tunnel
 * events with headers are touched. Requests lose their conditional headers and gain no-cache
 * directives. Responses lose their validators and are marked expired.
 */
package com.xk72.charles.tools;

import com.renleto.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class NoCachingTool extends AbstractSimpleFilterTool {

    public NoCachingTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.NoCaching.name"));
    }

    @Override
    protected CharlesToolFilter createFilter() {
        return new NoCachingToolFilter(this, getName());
    }

    @Override
    protected String getDescription() {
        return context.getBundle().getString("tools.NoCaching.blurb");
    }

    @Override
    protected String getHelp() {
        return context.getBundle().getString("tools.NoCaching.help");
    }

    @Override
    public KeyStroke getAccelerator() {
        // The shortcut is N with the platform menu key plus Alt, e.g. Ctrl+Alt+N on Windows or
        // Cmd+Option+N on macOS.
        return KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    }

    /**
     * Filter order value shared with NoCachingTool.NoCachingFilter.getOrder.
     */
    public static final int ORDER = 100;

    public abstract static class NoCachingFilter extends ProxyAdapter implements CharlesToolFilter {

        private final String tag;

        public NoCachingFilter(String tag) {
            this.tag = tag;
        }

        @Override
        public void update(Configuration config) {
        }

        public abstract boolean isActiveFor(ProxyEvent event);

        @Override
        public void receivedResponseHeader(ProxyEvent event) {
            if (isActiveFor(event) && !event.isTunnel()) {
                Fields f = event.getResponseHeader();
                if (f != null) {
                    // Removing the validators leaves the client nothing to revalidate with, and
                    // Expires 0 is not a valid date, which HTTP caches treat as already expired.
                    f.removeField(EXPIRES);
                    f.removeField(LAST_MODIFIED);
                    f.removeField(ETAG);
                    // mark the response as immediately expired and not to be cached
                    f.addField(EXPIRES, "0");
                    // no-cache is added only when absent: a value such as max-age=60 leads to
                    // no-cache being added, while any value containing the text no-cache is left
                    // as it is.
                    if (f.getField(CACHE_CONTROL) == null || f.getField(CACHE_CONTROL).indexOf(NO_CACHE) == -1)
                        f.addField(CACHE_CONTROL, NO_CACHE);
                    event.addTag(tag);
                }
            }
        }

        @Override
        public void receivedRequestHeader(ProxyEvent event) {
            if (isActiveFor(event) && !event.isTunnel()) {
                Fields f = event.getRequestHeader();
                if (f != null) {
                    // Dropping If-Modified-Since and If-None-Match keeps the server from answering
                    // 304 Not Modified, so a full response comes back.
                    f.removeField(IF_MODIFIED_SINCE);
                    f.removeField(IF_NONE_MATCH);
                    if (f.getField(PRAGMA) == null || f.getField(PRAGMA).indexOf(NO_CACHE) == -1)
                        f.addField(PRAGMA, NO_CACHE);
                    if (f.getField(CACHE_CONTROL) == null || f.getField(CACHE_CONTROL).indexOf(NO_CACHE) == -1)
                        f.addField(CACHE_CONTROL, NO_CACHE);
                    event.addTag(tag);
                }
            }
        }

        @Override
        public int getOrder() {
            return NoCachingTool.ORDER;
        }

        private static final String IF_NONE_MATCH = "If-None-Match";

        private static final String IF_MODIFIED_SINCE = "If-Modified-Since";

        private static final String ETAG = "ETag";

        private static final String LAST_MODIFIED = "Last-Modified";

        private static final String PRAGMA = "Pragma";

        private static final String EXPIRES = "Expires";

        private static final String NO_CACHE = "no-cache";

        private static final String CACHE_CONTROL = "Cache-Control";

    }
}
