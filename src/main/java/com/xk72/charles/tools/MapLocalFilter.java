/*
 * Serves matching requests from local files instead of the remote server. update keeps only
 * enabled mappings that have a source location and a non-empty destination. The request callbacks
 * read that list, so update must run first. findLocalFile walks the mappings that match the
 * request and returns the first one that resolves to an existing file, noting each skipped mapping
 * on the event. receivedRequestURL then starts a local server for that file, the SSL variant for
 * https, and points the event at it.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.PathUtils;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpUtils;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.util.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class MapLocalFilter extends ProxyAdapter implements CharlesToolFilter {

    private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.tools.MapLocalTool.MapLocalFilter");

    private final String tag;

    private List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappings;

    public MapLocalFilter(String tag) {
        this.tag = tag;
    }

    @Override
    public void update(Configuration config) {
        mappings = new ArrayList<MapLocalTool$MapLocalConfiguration$MapLocalMapping>();
        for (MapLocalTool$MapLocalConfiguration$MapLocalMapping mapping : ((MapLocalTool$MapLocalConfiguration) config).getMappings()) {
            if (!mapping.isEnabled())
                continue;
            if (mapping.getSourceLocation() == null)
                continue;
            if (mapping.getDest() == null || mapping.getDest().length() == 0)
                continue;
            mappings.add(mapping);
        }
    }

    public File findLocalFile(ProxyEvent event) throws IOException {
        // A request with no path is never mapped.
        if (event.getPath() == null)
            return null;
        List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappingMatches = LocationMatcher.findMatching(event.toLocation(), mappings);
        for (MapLocalTool$MapLocalConfiguration$MapLocalMapping mapping : mappingMatches) {
            final Location sourceLocation = mapping.getSourceLocation();
            // expand a leading ~/ to the user's home directory
            final String destination = expandHomePath(mapping.getDest());
            final boolean caseSensitive = mapping.isCaseSensitive();
            final File f = new File(destination);
            if (f.exists()) {
                if (f.isDirectory()) {
                    // serve the matching file beneath the directory
                    final String relativePath = LocationMatcher.getRelativePath(sourceLocation, true, event.getPath());
                    // A null relative path resolves to the mapped directory itself, which the
                    // isFile check below then rejects.
                    final String path = "/" + (relativePath != null ? PathUtils.normalize(relativePath) : "");
                    final File targetFile = new File(f, path);
                    if (!targetFile.exists() || !targetFile.isFile()) {
                        LOGGER.warning("Map Local: " + sourceLocation
                                + ": requested file doesn't exist so not serving: " + targetFile);
                        event.addToListAttribute("com.xk72.charles.NOTES", "Map Local: requested file doesn't exist so not serving: "
                                + targetFile);
                        // continue gives a later matching mapping the chance to serve the request.
                        continue;
                    }
                    // exists() can succeed for a wrongly cased name on a case-insensitive file
                    // system, so case-sensitive mappings need this extra name check.
                    if (caseSensitive && !isCaseExactPath(f, targetFile)) {
                        LOGGER.warning("Map Local: " + sourceLocation
                                + ": requested file doesn't exist case-sensitive so not serving: " + targetFile);
                        event.addToListAttribute("com.xk72.charles.NOTES",
                                "Map Local: requested file doesn't exist case-sensitive so not serving: " + targetFile);
                        continue;
                    }
                    return targetFile;
                } else {
                    // the destination is a single file
                    return f;
                }
            } else {
                // The missing destination is logged and noted, then the loop tries the next
                // matching mapping.
                LOGGER.warning("Map Local: " + sourceLocation + ": destination doesn't exist: " + destination);
                event.addToListAttribute("com.xk72.charles.NOTES", "Map Local: destination doesn't exist: " + destination);
            }
        }
        // none of the mappings pointed to an existing file that matches the request
        return null;
    }

    /**
     * Only a leading ~/ is expanded: ~/site becomes the user.home value followed by /site, while a
     * bare ~ or ~user stays as it is.
     */
    private String expandHomePath(String destination) {
        if (destination.startsWith("~/"))
            destination = System.getProperty("user.home") + destination.substring(1);
        return destination;
    }

    @Override
    public void receivedRequestAddress(ProxyEvent event) {
        // Disables HTTP/2 push promises for events matching any active mapping, with the given
        // message.
        Http2ProxyHandler.markPushPromiseDisabled(event, mappings,
                "Push promise disabled due to matching Map Local locations.");
    }

    @Override
    public void receivedRequestURL(ProxyEvent event) throws ProxyException {
        try {
            final File f = findLocalFile(event);
            if (f != null) {
                // found a match - create a server to serve the destination file
                MapLocalServer server = HttpUtils.isHttpsScheme(event.getProtocol()) ? new SslMapLocalServer(f)
                        : new MapLocalServer(f);
                // The server runs on a background executor. The event then goes to the loopback
                // address that InetAddress.getByName(null) returns, on the server's port.
                BackgroundExecutor.execute(server);
                // point the event at the local server
                event.setRemoteAddress(InetAddress.getByName(null));
                event.setRemotePort(server.getPort());
                event.addToListAttribute("com.xk72.charles.NOTES", "Mapped to local file: " + f);
                event.addTag(this.tag);
            }
        } catch (IOException e) {
            // I/O failures from the file checks or the server setup surface as ProxyException.
            throw new ProxyException(e);
        }
    }

    /**
     * Walks from the target up to the mapped directory, comparing each name with its canonical
     * name. For example, requesting /CSS/a.css when the folder is css passes a.css but fails at
     * CSS. The head itself is not checked, and a walk that never meets head ends at the root with
     * true.
     */
    private boolean isCaseExactPath(File head, File for_) throws IOException {
        while (for_ != null && !for_.equals(head)) {
            if (!for_.getName().equals(for_.getCanonicalFile().getName()))
                return false;
            for_ = for_.getParentFile();
        }
        // if we got to the head of the hierarchy, then they all matched
        return true;
    }

    @Override
    public int getOrder() {
        return 72;
    }

}
