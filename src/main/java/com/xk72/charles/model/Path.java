package com.xk72.charles.model;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.net.Location;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A folder in the session tree: one segment of the URL path below a Host.
 */
public class Path extends ModelNode {
    private static final long serialVersionUID = 1L;

    private String pathName;
    /**
     * Index of the child paths by name, rebuilt lazily after deserialization.
     */
    private transient Map<String, Path> paths;

    public Path() {
    }

    public Path(String pathName) {
        this.pathName = pathName;
    }

    /**
     * Returns the child path with this name, adding it first if there is none.
     */
    public Path getOrConstructPathByName(String name) {
        // The index and the lookup share this node's lock; only adding the new child happens
        // outside it.
        Path path;
        boolean created = false;
        synchronized (this) {
            // On the first call, or the first after deserialization, the index is rebuilt from the
            // current children. Hosts are not indexed as folders, and when two children share a
            // name the later one wins.
            if (paths == null) {
                paths = new HashMap<String, Path>();
                for (ModelNode child : getChildren()) {
                    if (child instanceof Path && !(child instanceof Host)) {
                        paths.put(((Path) child).getPathName(), (Path) child);
                    }
                }
            }
            path = paths.get(name);
            // An indexed path that no longer hangs under this node is replaced by a new one.
            if (path == null || path.getParent() != this) {
                path = new Path(name);
                paths.put(name, path);
                created = true;
            }
        }
        // added outside this node's lock, as Session adds hosts outside its lock
        if (created) {
            addChild(path);
        }
        return path;
    }

    @Override
    public synchronized boolean removeChild(ModelNode child) {
        // Keeps the index in step, so a removed folder is created again on its next lookup.
        if (paths != null && child instanceof Path) {
            paths.remove(((Path) child).getPathName());
        }
        return super.removeChild(child);
    }

    /**
     * The Host this path is under; a Host is its own host.
     */
    public Host getHost() {
        // Null when there is no Host above this node.
        ModelNode node = this;
        while (node != null && !(node instanceof Host)) {
            node = node.getParent();
        }
        return (Host) node;
    }

    public String getPathName() {
        return pathName;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    /**
     * The path from the host down to this folder, e.g. "/a/b".
     */
    public String getFullPathName() {
        StringBuilder sb = new StringBuilder();
        ModelNode node = this;
        // Stops at the Host or at the first node that isn't a folder. For folders a then b under a
        // host this gives "/a/b", and for a Host itself "/".
        while (node instanceof Path && !(node instanceof Host)) {
            sb.insert(0, ((Path) node).getPathName());
            sb.insert(0, '/');
            node = node.getParent();
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    @Override
    public Location toLocation() {
        Host host = getHost();
        if (host == null) {
            return null;
        }
        return new Location(host.getProtocol(), host.getHostName(), host.getActualPort(), getFullPathName() + "/*");
    }

    /**
     * The URL of this folder, e.g. "http://host/a/b/".
     */
    public URL toURL() throws MalformedURLException {
        Host host = getHost();
        String fullPathName = getFullPathName();
        // A trailing slash is added unless the path already ends with one, so the host's own URL
        // gets a single "/".
        return UrlUtil.toURL(host.toString() + fullPathName + (fullPathName.endsWith("/") ? "" : "/"));
    }

    @Override
    public String toString() {
        return pathName;
    }
}
