/*
 * Root of the model tree for one session. Transactions are filed under a Host per host key and a
 * chain of Path nodes per URL directory, with a host-key map kept in step with the Host children.
 * It also tracks referers: each HTTP transaction is recorded by normalized URL, and a later
 * transaction whose Referer header matches becomes its referee until an HTML response detaches it.
 * Model changes made here set the dirty flag to true.
 */
package com.xk72.charles.model;

import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.lib.PathUtils;
import com.xk72.net.Location;
import com.xk72.proxy.http2.Http2Fields;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class Session extends ModelNode {
    private static final long serialVersionUID = -3104330699800632259L;
    
    private long whenCreated = System.currentTimeMillis();
    /**
     * Weak references, so this map alone does not keep transactions alive. Keys are normalized URL
     * paths, and a later transaction with the same path replaces the earlier entry.
     */
    private transient Map<String, WeakReference<Transaction>> referers;
    /**
     * Index of the Host children by host key; it is transient and rebuilt from the children in
     * readObject.
     */
    private transient Map<String, Host> hosts;
    /**
     * Volatile so a flag set on a proxy thread is seen by whichever thread reads it.
     */
    private transient volatile boolean dirty;
    
    public Session() {
        initMaps();
    }
    
    private void initMaps() {
        hosts = new HashMap<String, Host>();
        referers = new ConcurrentHashMap<>();
    }

    /**
     * The Session constructor does not run on deserialization, so the maps are created here. Hosts
     * are re-indexed from the Host children, while referers start empty.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        initMaps();
        if (children != null) {
            for (ModelNode m : children) {
                if (m instanceof Host) {
                    Host h = (Host)m;
                    hosts.put(Host.keyOf(h), h);
                }
            }
        }
    }

    @Override
    public void clear() {
        // Each map is cleared under its own monitor; the session is marked dirty even if it was
        // already empty.
        synchronized (hosts) {
            hosts.clear();
        }
        super.clear();
        synchronized (referers) {
            referers.clear();
        }
        setDirty(true);
    }

    @Override
    public String toString() {
        return "Session";
    }

    @Override
    public boolean removeChild(ModelNode child) {
        // Keeps the host index in step when a Host leaves, including every removal performed by
        // clear.
        if (child instanceof Host) {
            synchronized (hosts) {
                hosts.remove(Host.keyOf((Host) child));
            }
        }
        return super.removeChild(child);
    }

    @Override
    public Location toLocation() {
        return null;
    }

    /**
     * Files a complete transaction, such as one moved from another session, by running in one go
     * the referer steps that the listener spreads across callbacks: register, attach to the
     * referer, drop if HTML, then place it in the tree.
     */
    public void addTransaction(Transaction transaction) {
        addAsReferer(transaction);
        Transaction referer = findReferer(transaction);
        if (referer != null) {
            addToReferer(transaction, referer);
        }
        maybeRemoveFromReferer(transaction);
        addToModel(transaction);
    }

    public void addEditableTransaction(EditableTransaction editableTransaction) {
        // Editable transactions skip referer tracking and are filed by their source transaction's
        // host and path.
        makePathFor(editableTransaction.getSource()).addChild(editableTransaction);
        setDirty(true);
    }
    
    public void addSession(Session session) {
        List<ModelNode> modelNodes = session.getChildren();
        addTransactionsFrom(modelNodes);
    }
    
    private void addTransactionsFrom(List<ModelNode> list) {
        // Iterates a copy because moving a transaction out changes the live child list being
        // walked.
        for (ModelNode modelNode : new ArrayList<ModelNode>(list)) {
            if (modelNode instanceof Transaction) {
                // Detached without remove(), which would clear the transaction and release its
                // stored bodies.
                modelNode.getParent().removeChild(modelNode);
                addTransaction((Transaction) modelNode);
            } else {
                // Hosts and paths are descended into, so transactions at any depth are collected.
                addTransactionsFrom(modelNode.getChildren());
            }
        }
    }
    
    void addAsReferer(Transaction t) {
        // Only HTTP transactions are registered; a URL that Urls.urlOf or PathUtils.normalize
        // rejects with IllegalArgumentException is silently left out.
        if (t.isHttp()) {
            try {
                String urlStr = Urls.urlOf(t);
                String pathStr = PathUtils.normalize(urlStr);
                WeakReference<Transaction> tr = new WeakReference<>(t);
                referers.put(pathStr, tr);
            } catch (IllegalArgumentException ex) {
                // NOP
            }
        }
    }
    
    void addToReferer(Transaction t, Transaction referer) {
        if (referer != null) {
            referer.addReferee(t);
            setDirty(true);
        }
    }
    
    /**
     * Looks up the normalized Referer URL in the weak map. It returns null with no header, no
     * match, a collected referent or a malformed URL, and when the match is t itself, so a
     * transaction never becomes its own referee.
     */
    Transaction findReferer(Transaction t) {
        Transaction referer = null;
        if (t.getRequestHeader() != null) {
            String refererUrlStr = t.getRequestHeader().get("Referer");
            if (refererUrlStr != null) {
                try {
                    String refererPathStr = PathUtils.normalize(Urls.parseUrl(refererUrlStr));
                    WeakReference<Transaction> tr = referers.get(refererPathStr);
                    if (tr != null) {
                        referer = tr.get();
                    }
                    if (referer == t) {
                        referer = null;
                    }
                } catch (MalformedURLException ex) {
                    // NOP
                } catch (IllegalArgumentException ex) {
                    // NOP
                }
            }
        }
        return referer;
    }
    
    /**
     * Acts only when the response's base content type is exactly text/html: the transaction is
     * taken off the referee list of the transaction its Referer header points to, and other types
     * stay attached.
     */
    void maybeRemoveFromReferer(Transaction t) {
        if (t.getResponseHeader() != null) {
            String contentType = ContentTypes.getBaseContentType(t.getResponseHeader());
            if (contentType != null && contentType.equals("text/html")) {
                Transaction referer = findReferer(t);
                if (referer != null) {
                    referer.removeReferee(t);
                }
            }
        }
    }
    
    /**
     * Finds or creates the Host under the hosts lock, but adds a new Host to the tree only after
     * leaving that lock, so child-added listeners never run while hosts is locked. A host is
     * marked HTTP/2 once any transaction negotiated h2 or carries Http2Fields headers, and the
     * flag is never cleared here.
     */
    protected Path makePathFor(Transaction t) {
        boolean createdNewHost = false;
        String hostKey = Host.keyFor(t);
        String path = t.getPath();
        Host host;
        synchronized (hosts) {
            host = hosts.get(hostKey);
            if (host == null) {
                createdNewHost = true;
                host = new Host();
                host.setProtocol(t.getProtocol());
                host.setHostName(t.getHost());
                host.setPort(t.getPort());
                host.setActualPort(t.getActualPort());
                host.setTunnel(t.getTunnel());
                hosts.put(hostKey, host);
            }
        }
        if (createdNewHost) {
            addChild(host);
        }
        if (!Boolean.TRUE.equals(host.getHttp2())) {
            if ("h2".equals(t.getAlpnProtocol()) ||
                t.getRequestHeader() instanceof Http2Fields) {
                host.setHttp2(Boolean.TRUE);
            }
        }
        return resolvePath(host, path);
    }
 
    /**
     * Appending END guarantees a final token, which is then dropped, so only the directory
     * segments become Path nodes. For example, /a/b/c.html gives a, b, c.htmlEND and resolves to
     * Host, then a, then b, while /a/b/ gives a, b, END and resolves to the same b.
     * StringTokenizer skips empty segments, so //a matches /a.
     */
    private Path resolvePath(Path parent, String path) {
        StringTokenizer t = new StringTokenizer(path + "END", "/");
        
        Path currentPath = parent;
        while (t.hasMoreTokens()) {
            String name = t.nextToken();
            if (!t.hasMoreTokens()) {
                return currentPath;
            } else {
                currentPath = currentPath.getOrConstructPathByName(name);
            }
        }
        return currentPath;
    }
    
    protected void addToModel(Transaction t) {
        // Each new transaction goes under the Path for its URL directory and marks the session
        // dirty.
        makePathFor(t).addChild(t);
        setDirty(true);
    }

    public long getWhenCreated() {
        return whenCreated;
    }

    public void setWhenCreated(long whenCreated) {
        this.whenCreated = whenCreated;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
