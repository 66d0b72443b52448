/*
 * Shows a fixed Host, Path and Notes list for a selected path. reset creates the three rows under
 * the inherited root before the superclass reset runs, and setNodes fills their values from the
 * first selected node before passing the nodes on to the superclass. The Notes row reports SSL
 * Proxying status only for hosts whose scheme is HTTPS, and a null array blanks all three rows.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.ssl.SSLProxyingLocationTool;
import com.xk72.proxy.http.HttpUtils;

public class DefaultGeneralViewer extends ListGeneralViewer {
    private DefaultTreeTableNode hostNode;
    private DefaultTreeTableNode pathNode;
    private DefaultTreeTableNode notesNode;

    @Override
    protected void reset() {
        this.hostNode = new DefaultTreeTableNode("Host");
        this.pathNode = new DefaultTreeTableNode("Path");
        this.notesNode = new DefaultTreeTableNode("Notes");
        this.rootNode.add(this.hostNode);
        this.rootNode.add(this.pathNode);
        this.rootNode.add(this.notesNode);
        super.reset();
    }

    @Override
    public void setNodes(ModelNode[] nodes) {
        if (nodes != null) {
            // A non-null array must hold a Path at index 0; later nodes are ignored here, and an
            // empty array or a non-Path first node throws.
            Path path = (Path) nodes[0];
            Host host = path.getHost();
            this.hostNode.setValue(host);
            this.pathNode.setValue(path.getFullPathName());
            if (host != null && HttpUtils.isHttpsScheme(host.getProtocol())) {
                if (new SSLProxyingLocationTool().isSelectedLocation(host.toLocation()))
                    this.notesNode.setValue("SSL Proxying enabled for this host");
                else
                    this.notesNode.setValue("SSL Proxying not enabled for this host. Enable in the Proxy Menu, SSL Proxying Settings");
            } else {
                this.notesNode.setValue("");
            }
        } else {
            this.hostNode.setValue("");
            this.pathNode.setValue("");
            this.notesNode.setValue("");
        }

        super.setNodes(nodes);
    }


}
