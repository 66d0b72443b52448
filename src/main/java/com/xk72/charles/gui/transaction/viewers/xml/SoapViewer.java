/*
 * Offers a SOAP view of a transaction. It parses the request and response bodies into DOM
 * documents, resolves local href references, and pairs each call element in the request Body with
 * the element at the same position in the response Body. canView decides eligibility from a
 * SOAPAction header or from the envelope namespace in the decoded request text. createContent
 * parses both documents with one namespace-aware parser and hands them to buildView, which wraps
 * the resulting method list in an RpcMethodTreeModel shown in a tree table. The id and href tables
 * that normalizeChildren fills are reset in normalizeDocument before the inherited normalization
 * runs, and read after it.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.AutoExpandTreeListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethod;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethodList;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The SOAP view normalizes a SOAP request and its response and presents
 * them as a tree of remote procedure calls.
 */
public class SoapViewer extends AbstractXmlDocumentLoader {

    @Override
    public String getTitle() {
        return "SOAP";
    }

    @Override
    public int getPriority() {
        return 110;
    }

    /**
     * Accepts requests with a SOAPAction header or a body that contains the
     * SOAP envelope namespace.
     */
    @Override
    public boolean canView(final Transaction transaction, final int window) {
    	// A request whose body cannot be decoded is never offered this view.
    	byte[] content;
		try {
			content = transaction.getDecodedRequestBody();
		} catch (IOException e1) {
			return false;
		}
		final Fields reqHeaders = transaction.getRequestHeader();
		// A SOAPAction header is enough on its own. Otherwise the body must be non-null, pass the
		// inherited check for window 1 (the request, whatever window was asked for), and its
		// decoded text must contain the SOAP envelope namespace URI.
		if (reqHeaders != null && reqHeaders.get("SOAPAction") != null) {
			return true;
		} else if (!super.canView(transaction, 1)
				|| content == null) {
			return false;
		} else if (ContentTypes.decodeText(transaction.getRequestHeader(),
				content).indexOf("http://schemas.xmlsoap.org/soap/envelope/") != -1) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * Parses the request and, when present, the response; a response that
     * cannot be parsed is left out.
     */
    @Override
    public ViewerContent createContent(final Transaction transaction, final int window) {
        // Returns null when there is no request body or request header. The window argument is
        // only used for error views, since this view always covers request (1) and response (2)
        // together.
        try {
            if (!hasBody(transaction, 1) || transaction.getRequestHeader() == null) {
                return null;
            }
            // Coalescing merges CDATA into adjacent text. Namespace awareness is needed because
            // elements are matched by local name, such as Envelope, Body and Fault.
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                factory.setCoalescing(true);
                factory.setValidating(false);
                factory.setNamespaceAware(true);
                final DocumentBuilder parser = factory.newDocumentBuilder();
                parser.setEntityResolver(new EmptyEntityResolver());
                try {
                	Document requestDoc = parser.parse(startAsyncLoad(transaction, 1));
                	
                	Document responseDoc = null;
                	// A response is parsed only when it has both a body and a header. A parse or
                	// read failure leaves responseDoc null, so the request is still shown without
                	// results.
                	if ((hasBody(transaction, 2) && transaction.getResponseHeader() != null)) {
	                	try {
	                		responseDoc = parser.parse(startAsyncLoad(transaction, 2));
                		} catch (final SAXException ignored) {
                		} catch (final IOException ignored) {
                		}
                    }
                    return buildView(requestDoc, responseDoc);
                } catch (final SAXException e) {
                    return createErrorView(transaction, window, e);
                } 
            } catch (final ParserConfigurationException e) {
                return createErrorView(transaction, window, e);
            }
        } catch (IOException e1) {
        	return createErrorView(transaction, window, e1);
        }
    }

    /**
     * Walks only the direct children of the envelope element and returns the first one whose local
     * name is Body, which skips a Header element. Throws when none exists, so the caller shows an
     * error view.
     */
    private Node findSoapBody(final Node document) throws SAXException {
        Node body = document.getFirstChild();
        while (body != null && !"Body".equals(body.getLocalName())) {
            body = body.getNextSibling();
        }
        if (body != null) {
            return body;
        } else {
            throw new SAXException("Could not find SOAP Body element");
        }
    }

    private ViewerContent buildView(final Document inputDoc, final Document outputDoc)
            throws SAXException {
        // normalizeDocument resets the id and href tables on each call, so references are resolved
        // within this document only.
        normalizeDocument(inputDoc);
        if (inputDoc.getDocumentElement().getLocalName().equals("Envelope") == false) {
            throw new SAXException("Request is not a SOAP Envelope");
        }
        final Node inputBody = findSoapBody(inputDoc.getDocumentElement());
        Node outputBody = null;
        if(outputDoc != null) {
        	normalizeDocument(outputDoc);
        	// A response that parses but is not an envelope fails the whole view, unlike an
        	// unparsable response, which is simply left out.
        	if (outputDoc.getDocumentElement().getLocalName().equals("Envelope") == false) {
                throw new SAXException("Response is not a SOAP Envelope");
            }
        	outputBody = findSoapBody(outputDoc.getDocumentElement());
        }
        
        // Calls are paired by position: the n-th child of the request Body goes with the n-th
        // child of the response Body. For example, two requests and one response give a first
        // method with a result or fault and a second with neither. Response children beyond the
        // request count are never visited.
        final RPCMethodList methods = new RPCMethodList();
        Node in = inputBody.getFirstChild();
        Node out = outputBody != null ? outputBody.getFirstChild() : null;
        while (in != null) {
            final RPCMethod method = new RPCMethod();
            method.setName(in.getLocalName());
            method.setRequest(in.getChildNodes());
            if (out != null) {
                // A response element named Fault is stored as metadata, which the tree model shows
                // as a "Fault" node. Any other element is stored as the response.
                if (out.getLocalName().equals("Fault")) {
                    method.setMetadata(out);
                } else {
                    method.setResponse(out);
                }
                out = out.getNextSibling();
            }
            methods.add(method);
            in = in.getNextSibling();
        }
        final RpcMethodTreeModel treeModel = new RpcMethodTreeModel(methods);
        JTreeTable treeTable = new JTreeTable(treeModel) {
        };
        // The "Methods" root is hidden, so each call appears as a top-level row with its own
        // expand handle.
        treeTable.getTree().setRootVisible(false);
        treeTable.getTree().setShowsRootHandles(true);
        treeTable.getTree().addTreeExpansionListener(new AutoExpandTreeListener());
        treeTable.getTree().setCellRenderer(new XMLTreeCellRenderer(true));
        TableUtils.configureTable(treeTable, EnumSet.noneOf(TableUtils.TableOptions.class));
        
        // Walks rows from the bottom up, so rows inserted below an expanded row do not shift the
        // indices still to be visited. The row count is read once at the start. The extra calls
        // also expand up to three rows after each one.
        for (int row = treeTable.getTree().getRowCount() - 1; row >= 0; --row) {
            treeTable.getTree().expandRow(row);
            treeTable.getTree().expandRow(row + 3);
            treeTable.getTree().expandRow(row + 2);
            treeTable.getTree().expandRow(row + 1);
        }
        treeTable.addMouseListener(new DoubleClickDetailListener(2));
        return new ViewerContent(treeTable);
    }

    /**
     * Both refer to the document last passed to normalizeDocument. One maps id attribute values to
     * their elements, the other lists elements that carry an href attribute.
     */
    private Map<String, Node> nodesById;
    private List<Node> hrefNodes;

    /**
     * Normalizes the document, then copies the attributes and children of each
     * element referenced by a local href ("#id") into the referencing element.
     *
     * @param document Passed document to normalize
     */
    @Override
    protected void normalizeDocument(final Document document) {
        // Fresh tables for each document, so ids in the request cannot satisfy hrefs in the
        // response.
        nodesById = new HashMap<String, Node>();
        hrefNodes = new ArrayList<Node>();
        super.normalizeDocument(document);
        for (final Node node : hrefNodes) {
            // Only fragment references such as "#ref1" are resolved, with the leading '#' stripped
            // for the lookup. An href naming no known id is left in place.
            String href = node.getAttributes().getNamedItem("href").getNodeValue();
            if (href.startsWith("#")) {
                final Node linkedNode = nodesById.get(href.substring(1));
                if (linkedNode != null) {
                    // The href is removed first. The target's attributes, except id and root, are
                    // then copied in, replacing any with the same name. Deep clones of the
                    // target's children are appended after the node's existing children.
                    node.getAttributes().removeNamedItem("href");
                    final NamedNodeMap srcAttrs = linkedNode.getAttributes();
                    for (int i = srcAttrs.getLength() - 1; i >= 0; i--) {
                        final Attr attr = (Attr) srcAttrs.item(i);
                        if (!attr.getLocalName().equals("id") && !attr.getLocalName().equals("root")) {
                            node.getAttributes().setNamedItem(attr.cloneNode(true));
                        }
                    }
                    final NodeList srcChildren = linkedNode.getChildNodes();
                    for (int i = 0; i < srcChildren.getLength(); i++) {
                        node.appendChild(srcChildren.item(i).cloneNode(true));
                    }
                }
            }
        }
    }

    /**
     * Removes namespace declarations and encodingStyle attributes from the node
     * and records its href and id attributes for later resolution.
     *
     * @param parent Node to normalize
     */
    @Override
    protected void normalizeChildren(final Node parent) {
        // The inherited normalization runs first. This node's attributes are then scanned from
        // last to first, so removals do not disturb indices still to be visited.
        super.normalizeChildren(parent);
        final NamedNodeMap attrs = parent.getAttributes();
        if (attrs != null) {
            for (int i = attrs.getLength() - 1; i >= 0; i--) {
                final Attr attr = (Attr) attrs.item(i);
                // Drops prefixed xmlns declarations, a default xmlns declaration, and
                // encodingStyle in any namespace.
                if (attr.getPrefix() != null && attr.getPrefix().equals("xmlns")
                        || attr.getLocalName().equals("xmlns")
                        || attr.getLocalName().equals("encodingStyle")) {
                    attrs.removeNamedItem(attr.getName());
                }
                // An element with an href is queued for resolution in normalizeDocument. An
                // element with an id is indexed by its value, and a later duplicate id replaces
                // the earlier entry.
                if (attr.getLocalName().equals("href")) {
                    hrefNodes.add(parent);
                } else if (attr.getLocalName().equals("id")) {
                    nodesById.put(attr.getValue(), parent);
                }
            }
        }
    }
}
