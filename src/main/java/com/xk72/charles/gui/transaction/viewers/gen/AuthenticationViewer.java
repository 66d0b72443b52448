/*
 * Shows a transaction's authentication headers as a two-column Name/Value tree table. canView
 * accepts a side whose headers include Authorization, WWW-Authenticate, Proxy-Authorization or
 * Proxy-Authenticate. createContent sends each of these headers through a store method, which
 * calls a parse method. The parse method adds a "Server" or "Proxy" group to the shared root node
 * and returns the parsed object. The store method then files that object in the challenges or
 * authorizations map under its header name. clear drops the maps and the transaction, and the next
 * createContent rebuilds everything.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TreeUtils;
import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.NodeTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.PropertyTreeTableNode;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.AuthorizationUtils;
import com.xk72.charles.lib.AuthorizationUtils.Authorization;
import com.xk72.charles.lib.AuthorizationUtils.BasicAuthorization;
import com.xk72.charles.lib.AuthorizationUtils.Challenge;
import com.xk72.charles.lib.AuthorizationUtils.GenericAuthorization;
import com.xk72.charles.lib.AuthorizationUtils.GenericChallenge;
import com.xk72.charles.lib.AuthorizationUtils.NameValue;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Content viewer for authentication headers.
 *
 */
public class AuthenticationViewer extends AbstractScrollPaneTransactionViewer {

    /**
     * Challenges that parsed successfully, keyed by the header name ("WWW-Authenticate" or
     * "Proxy-Authenticate"); a new map is made on each createContent and clear sets it to null.
     */
    protected Map<String,Challenge> challenges;
    /**
     * Authorizations that parsed successfully, keyed by "Authorization" or "Proxy-Authorization",
     * with the same lifetime as the challenges map.
     */
    protected Map<String,Authorization> authorizations;

    protected JTreeTable treeTable;
    /**
     * Transaction and direction from the most recent createContent; clear resets the transaction
     * but leaves direction as it was.
     */
    protected Transaction transaction;
    protected int direction;

    @Override
    public boolean canView(Transaction transaction, int direction) {
        // A side with no Fields at all gives false, so createContent is only reached when headers
        // exist.
        Fields headers = AbstractTransactionViewer.getFields(transaction, direction);
        return headers != null && (headers.get("Authorization") != null || headers.get("WWW-Authenticate") != null
            || headers.get("Proxy-Authorization") != null || headers.get("Proxy-Authenticate") != null);
    }

    @Override
    public String getTitle() {
        return "Authentication";
    }

    @Override
    public int getViewerType() {
        return 4;
    }

    @Override
    public int getPriority() {
        return 70;
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int direction) {
        this.transaction = transaction;
        this.direction = direction;

        // headers is dereferenced by every store call below without a null check, so this relies
        // on canView having found at least one authentication header.
        Fields headers = AbstractTransactionViewer.getFields(transaction, direction);

        DefaultTreeTableNode rootNode = new DefaultTreeTableNode("Root");
        NodeTreeTableModel tableModel = createTableModel(rootNode);
        tableModel.addColumn("Name");
        tableModel.addColumn("Value");

        // Fresh maps are created before the store calls, so results from an earlier transaction
        // never mix with this one.
        authorizations = new HashMap<String,Authorization>();
        challenges = new HashMap<String,Challenge>();

        // These four calls set the row order: server then proxy authorization, then server then
        // proxy challenge. Each header that is present adds exactly one top-level group.
        storeAuthorization(rootNode, "Server", headers, "Authorization");
        storeAuthorization(rootNode, "Proxy", headers, "Proxy-Authorization");
        storeChallenge(rootNode, "Server", headers, "WWW-Authenticate");
        storeChallenge(rootNode, "Proxy", headers, "Proxy-Authenticate");

        treeTable = new AuthenticationTreeTable(this, tableModel);
        // With the root hidden, the Server/Proxy groups appear as the top rows and get expand
        // handles.
        treeTable.getTree().setRootVisible(false);
        treeTable.getTree().setShowsRootHandles(true);
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        treeTable.setTableHeader(null);

        setContent(treeTable);
        // Expansion runs after the table is installed so every parsed parameter row is visible at
        // once.
        TreeUtils.setExpanded(treeTable.getTree(), true);

        treeTable.addMouseListener(new DoubleClickDetailListener(MouseEvent.BUTTON1, 0));

        return new ViewerContent(treeTable);
    }

    @Override
    public void clear() {
        super.clear();
        transaction = null;
        challenges = null;
        authorizations = null;
    }

    private void storeChallenge(DefaultTreeTableNode rootNode, String text, Fields headers, String key) {
        // A missing header gives null here; parseChallenge then adds no node and returns null, so
        // the map holds only headers that were present and parsed.
        Challenge challenge = parseChallenge(rootNode, text, headers.get(key));
        if (challenge != null) {
            challenges.put(key, challenge);
        }
    }

    private void storeAuthorization(DefaultTreeTableNode rootNode, String text, Fields headers, String key) {
        Authorization authorization = parseAuthorization(rootNode, text, headers.get(key));
        if (authorization != null) {
            authorizations.put(key, authorization);
        }
    }

    protected NodeTreeTableModel createTableModel(DefaultTreeTableNode defaultTreeTableNode) {
        return new NodeTreeTableModel(defaultTreeTableNode);
    }

    /**
     * Builds one group node named by text, holding a heading such as "Digest Authentication
     * Challenge" with a row per parameter. It attaches the group to rootNode and returns the
     * challenge, or null when value is null or parsing throws.
     */
    private Challenge parseChallenge(DefaultTreeTableNode rootNode, String text, String value) {
        if (value != null) {
            DefaultTreeTableNode authenticationNode = new DefaultTreeTableNode(text);
            // The challenge value is trimmed before parsing; parseAuthorization passes its value
            // on as received.
            value = value.trim();

            try {
                // keeps the ParseException handler below reachable
                if (false) {
                    throw (ParseException) null;
                }
                Challenge challenge = AuthorizationUtils.parseChallenge(value);

                // The scheme is capitalized for the heading, e.g. "digest" becomes "Digest
                // Authentication Challenge".
                DefaultTreeTableNode authenticationChallengeNode = new DefaultTreeTableNode(
                    capitalize(challenge.getScheme()) + " Authentication Challenge");

                // Only generic challenges get child rows; any other Challenge type shows just the
                // heading.
                if (challenge instanceof GenericChallenge) {
                    GenericChallenge genericChallenge = (GenericChallenge)challenge;
                    // One row per parameter, named after it and backed by the NameValue with the
                    // "value" property; when there are no parameters, the whole challenge value
                    // becomes a single Data row.
                    if (genericChallenge.getParameters() != null) {
                        for (NameValue nameValue : genericChallenge.getParameters()) {
                            DefaultTreeTableNode child = new PropertyTreeTableNode(nameValue.getName(), nameValue, "value");
                            authenticationChallengeNode.add(child);
                        }
                    }
                    else {
                        authenticationChallengeNode.add(new PropertyTreeTableNode("Data", genericChallenge, "value"));
                    }

                    // A generic challenge can carry its own parse error while still parsing. In
                    // that case a Parse Failed row and the raw Data row are added after whatever
                    // rows were built above.
                    if (genericChallenge.getParseException() != null) {
                        authenticationChallengeNode.add(new DefaultTreeTableNode("Parse Failed",
                            genericChallenge.getParseException().getMessage()));
                        authenticationChallengeNode.add(new DefaultTreeTableNode("Data", genericChallenge.getValue()));
                    }
                }

                authenticationNode.add(authenticationChallengeNode);
                rootNode.add(authenticationNode);

                return challenge;
            }
            catch (ParseException ex) {
                // On a full parse failure the group holds only the exception message and null is
                // returned, so nothing is stored in the map.
                authenticationNode.add(new DefaultTreeTableNode("ParseException: " + ex.getMessage()));
                rootNode.add(authenticationNode);
            }
        }

        return null;
    }

    /**
     * Mirrors parseChallenge for credentials: the heading reads "<Scheme> Authentication". Basic
     * credentials get User ID and Password rows, and generic ones get their parameters.
     */
    private Authorization parseAuthorization(DefaultTreeTableNode rootNode, String text, String value) {
        if (value != null) {
            DefaultTreeTableNode authenticationNode = new DefaultTreeTableNode(text);
            try {
                Authorization authorization = AuthorizationUtils.parseAuthorization(value);
                DefaultTreeTableNode authenticationChallengeNode = new DefaultTreeTableNode(
                    capitalize(authorization.getScheme()) + " Authentication");

                if (authorization instanceof BasicAuthorization) {
                    BasicAuthorization basicAuthorization = (BasicAuthorization)authorization;
                    // User ID is always shown; the Password row is added only when the credentials
                    // contain a password.
                    authenticationChallengeNode.add(new PropertyTreeTableNode("User ID", basicAuthorization, "userId"));
                    if (basicAuthorization.getPassword() != null) {
                        authenticationChallengeNode.add(new PropertyTreeTableNode("Password", basicAuthorization, "password"));
                    }
                }
                else if (authorization instanceof GenericAuthorization) {
                    GenericAuthorization genericAuthorization = (GenericAuthorization)authorization;
                    if (genericAuthorization.getParameters() != null) {
                        for (NameValue nameValue : genericAuthorization.getParameters()) {
                            DefaultTreeTableNode child = new PropertyTreeTableNode(nameValue.getName(), nameValue, "value");
                            authenticationChallengeNode.add(child);
                        }
                    }
                    else {
                        authenticationChallengeNode.add(new PropertyTreeTableNode("Data", genericAuthorization, "value"));
                    }

                    if (genericAuthorization.getParseException() != null) {
                        authenticationChallengeNode.add(new DefaultTreeTableNode("Parse Failed",
                            genericAuthorization.getParseException().getMessage()));
                        // The Data row is added here only when parameters exist, because the
                        // null-parameters branch above already added one, so Data appears at most
                        // once.
                        if (genericAuthorization.getParameters() != null) {
                            authenticationChallengeNode.add(new PropertyTreeTableNode("Data", genericAuthorization, "value"));
                        }
                    }
                }

                authenticationNode.add(authenticationChallengeNode);
                rootNode.add(authenticationNode);

                return authorization;
            }
            catch (ParseException ex) {
                authenticationNode.add(new DefaultTreeTableNode("ParseException: " + ex.getMessage()));
                rootNode.add(authenticationNode);
            }
        }

        return null;
    }

    /**
     * Upper-cases only the first character, e.g. "basic" becomes "Basic"; an empty string is
     * returned unchanged.
     */
    private static String capitalize(String text) {
        if (text.length() > 0) {
            return text.substring(0, 1).toUpperCase() + text.substring(1);
        }
        return text;
    }

}
