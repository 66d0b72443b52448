package com.xk72.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Objects read from URLs, kept until they expire. The expiry comes from the response's
 * Cache-Control max-age or Expires, else from the heuristic time to live the caller gives; an
 * expired entry is checked again with If-None-Match / If-Modified-Since, so an unchanged resource
 * (304) is not read again. Least recently used entries are dropped beyond the limit.
 *
 * @param <V> the type read from the content
 * @param <E> the exception the reading throws
 */
public abstract class HttpCache<V, E extends Exception> {

    private final Map<URI, Entry<V>> entries;
    private int hits;
    private int misses;
    private int notModifieds;

    @SuppressWarnings("unchecked")
    protected HttpCache(int cacheLimit) {
        // Synchronized because get and put run on the callers' threads. Iterating still needs the
        // map's lock.
        entries = Collections.synchronizedMap(new HttpCacheMap(this, 16, 0.75f, true, cacheLimit));
    }

    /**
     * Reads the object from the content of a response.
     */
    protected abstract V parse(byte[] content) throws IOException, E;

    /**
     * The object at the URI: from the cache when allowed and still fresh, else fetched.
     */
    public V get(URI uri, boolean useCache, long heuristicTTL) throws IOException, E {
        // With useCache false the cache is neither read nor written, though the counters still
        // change.
        Entry<V> entry = useCache ? entries.get(uri) : null;
        long now = System.currentTimeMillis();
        // Fresh only while expires is strictly later than now. An expiry equal to now, as no-cache
        // gives, is fetched again.
        if (entry != null && entry.expires > now) {
            synchronized (this) {
                hits++;
            }
            return entry.value;
        }

        // An expired entry is kept so its validators can be sent below.
        URLConnection connection = uri.toURL().openConnection();
        if (entry != null) {
            if (entry.etag != null) {
                connection.setRequestProperty("If-None-Match", entry.etag);
            }
            // getLastModified is 0 when the server sent no Last-Modified, so no date condition is
            // sent then.
            if (entry.lastModified > 0) {
                connection.setIfModifiedSince(entry.lastModified);
            }
        }

        // getResponseCode sends the request. Only HTTP connections can answer 304; any other kind
        // is always read in full.
        if (entry != null && connection instanceof HttpURLConnection
                && ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            synchronized (this) {
                notModifieds++;
            }
            // A 304 renews the freshness of the value already held; its etag and lastModified stay
            // as they were.
            entry.expires = expiry(connection, now, heuristicTTL);
            return entry.value;
        }

        synchronized (this) {
            misses++;
        }
        byte[] content;
        // The whole body is held in memory before parse sees it.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtils.copy(in, out);
            content = out.toByteArray();
        }
        V value = parse(content);
        // A parse failure has already thrown by this point, so failures are never cached.
        if (useCache) {
            Entry<V> newEntry = new Entry<V>();
            newEntry.value = value;
            newEntry.etag = connection.getHeaderField("ETag");
            newEntry.lastModified = connection.getLastModified();
            // now was taken before the request, so the time spent fetching counts against max-age.
            newEntry.expires = expiry(connection, now, heuristicTTL);
            entries.put(uri, newEntry);
        }
        return value;
    }

    private static long expiry(URLConnection connection, long now, long heuristicTTL) {
        String cacheControl = connection.getHeaderField("Cache-Control");
        if (cacheControl != null) {
            for (String directive : cacheControl.split(",")) {
                directive = directive.trim().toLowerCase();
                // These directives make the entry expire at once, so the next get revalidates it.
                if (directive.equals("no-cache") || directive.equals("no-store")) {
                    return now;
                }
                if (directive.startsWith("max-age=")) {
                    try {
                        // At now 1000 ms, max-age=60 gives 61000. A bad number moves on to the
                        // next directive, then to Expires.
                        return now + Long.parseLong(directive.substring(8)) * 1000L;
                    } catch (NumberFormatException e) {
                        // fall through to Expires
                    }
                }
            }
        }
        long expires = connection.getExpiration();
        // getExpiration is 0 without an Expires header. Then heuristicTTL applies; for example,
        // 300000 gives five minutes.
        return expires > 0 ? expires : now + heuristicTTL;
    }

    public synchronized void clear() {
        entries.clear();
        hits = 0;
        misses = 0;
        notModifieds = 0;
    }

    public List<URI> getCachedURIs() {
        // The synchronized map's own lock must be held while its key set is copied.
        synchronized (entries) {
            return new ArrayList<URI>(entries.keySet());
        }
    }

    public synchronized int getHits() {
        return hits;
    }

    public synchronized int getMisses() {
        return misses;
    }

    public synchronized int getNotModifieds() {
        return notModifieds;
    }

    public int getSize() {
        return entries.size();
    }

    private static class Entry<V> {
        V value;
        String etag;
        long lastModified;
        /**
         * volatile because a 304 renews it while other threads read it without a lock.
         */
        volatile long expires;
    }
}
