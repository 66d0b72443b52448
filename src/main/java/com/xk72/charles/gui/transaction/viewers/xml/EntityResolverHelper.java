/*
 * Resolves external entities by public id and keeps their bytes in a static map that all callers
 * share, with each map access synchronized on the map. The first request for a public id resolves
 * the system id against the base URI and downloads the data. Later requests for that id reuse the
 * stored bytes and only re-resolve the system id. A missing or empty public id, or a failed
 * download, gives null.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.InputSource;

public class EntityResolverHelper {
    private static final Logger LOG = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.xml.EntityResolverHelper");
    /**
     * Entries are keyed only by public id and never removed. The first bytes fetched for an id are
     * returned even when a later request names a different system id.
     */
    private static final Map cache = new HashMap();

    private static boolean isCached(String publicId) {
        synchronized(cache) {
            return cache.containsKey(publicId);
        }
    }

    public static InputSource resolveCached(String publicId, String systemId, String baseURI) {
        InputSource input;

        if (publicId != null && publicId.length() > 0) {
            byte[] data;
            if (!isCached(publicId)) {
                try {
                    URL base;
                    if (baseURI != null) {
                        // A relative system id is resolved against the base. The absolute form
                        // replaces systemId, so the returned InputSource carries it.
                        base = new URL(new URL(baseURI), systemId);
                        systemId = base.toString();
                    } else {
                        base = new URL(systemId);
                    }

                    // Try-with-resources closes both streams whether or not the copy succeeds.
                    try (InputStream is = base.openStream();
                         ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        StreamUtils.copy(is, baos);
                        data = baos.toByteArray();
                    }

                    synchronized(cache) {
                        cache.put(publicId, data);
                    }
                } catch (IOException e) {
                    // A failed download is logged and not cached, so a later call for the same id
                    // tries again.
                    data = null;
                    LOG.log(Level.WARNING, e.toString(), e);
                }
            } else {
                synchronized(cache) {
                    data = (byte[])cache.get(publicId);
                }
                // Even on a cache hit the system id is resolved against the base, so relative
                // references inside the entity resolve the same way as after a download.
                if (baseURI != null) {
                    try {
                        systemId = new URL(new URL(baseURI), systemId).toString();
                    } catch (IOException e) {
                        LOG.log(Level.WARNING, e.toString(), e);
                    }
                }
            }

            if (data != null) {
                input = new InputSource(new ByteArrayInputStream(data));
                input.setSystemId(systemId);
            } else {
                input = null;
            }
        } else {
            // Without a public id there is no cache key, so nothing is resolved here.
            input = null;
        }

        return input;
    }
}
