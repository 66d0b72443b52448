/*
 * Shows one JSON-RPC call as a tree: a method node with its parameters, result and error. canView
 * requires the base JSON check to pass and the decoded request body to be an object with a
 * "method" entry. createContent parses the request and the response and copies method, params,
 * result and error into an RPCMethod. That single method is displayed through
 * JSONRPCMethodTreeModel with all rows expanded.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.AutoExpandTreeListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethod;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethodList;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.model.Transaction;
import com.xk72.json.OrderedJsonObject;

import java.io.IOException;
import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONRPCBodyViewer extends AbstractJSONTreeViewer {
    public JSONRPCBodyViewer() {
    }

    @Override
    public String getTitle() {
        return "JSON-RPC";
    }

    @Override
    public boolean canView(Transaction transaction, int role) {
        try {
            byte[] body = transaction.getDecodedRequestBody();
            // The base check always runs with role 1, whatever role was passed, and the body
            // tested is always the decoded request body.
            if(!(super.canView(transaction, 1))) return false;
            if(body == null) return false;
            JSONObject request = new OrderedJsonObject(ContentTypes.decodeText(transaction.getRequestHeader(), body));
            // The value is discarded. The call is kept only because getString throws JSONException
            // when "method" is absent, which makes canView false.
            request.getString("method");
            return true;
        } catch(IOException ioe) {
            return false;
        } catch(JSONException jse) {
            return false;
        }
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int role) {
        try {
            byte[] requestBody = transaction.getDecodedRequestBody();
            byte[] responseBody = transaction.getDecodedResponseBody();

            // Without a request body or request header there is no view, and null is returned.
            if(requestBody == null || transaction.getRequestHeader() == null) return null;
            String s = ContentTypes.decodeText(transaction.getRequestHeader(), requestBody);
            JSONObject request = new OrderedJsonObject(s);

            // A missing response body or header also returns null. Response text that is present
            // but fails to parse only leaves response as null, and the view still shows the
            // parameters.
            if(responseBody == null || transaction.getResponseHeader() == null) return null;
            JSONObject response = null;
            try {
                response = new OrderedJsonObject(ContentTypes.decodeText(transaction.getResponseHeader(), responseBody));
            } catch(JSONException jse) {
                // continue on
            }

            // params, result and error are optional and stay null when their keys are absent.
            String method = request.getString("method");
            Object params = null;
            if(request.has("params")) {
                params = request.get("params");
            }
            Object result = null;
            Object error = null;
            if(response != null) {
                if(response.has("result")) {
                    result = response.get("result");
                }
                if(response.has("error")) {
                    error = response.get("error");
                }
            }

            // params is stored as the request, result as the response and error as the metadata.
            // JSONRPCMethodTreeModel reads them back under the labels Parameters, Result and
            // Error.
            RPCMethod m = new RPCMethod();
            m.setName(method);
            m.setRequest(params);
            m.setResponse(result);
            m.setMetadata(error);
            RPCMethodList methods = new RPCMethodList();
            methods.add(m);
            JSONRPCMethodTreeModel model = new JSONRPCMethodTreeModel(methods);

            // Column sizing matches the editable JSON tree, but there is no editing override and
            // no popup menu.
            final JTreeTable jsonTreeTable = new JTreeTable(model) {
                @Override
                public void doLayout() {
                    TableUtils.packColumn(this, 0, 5);
                    TableUtils.fillColumn(this, 2);
                    super.doLayout();
                }
            };
            jsonTreeTable.getTree().setRootVisible(false);
            jsonTreeTable.getTree().setShowsRootHandles(true);
            jsonTreeTable.getTree().addTreeExpansionListener(new AutoExpandTreeListener());
            jsonTreeTable.getTree().setCellRenderer(new CharlesTreeCellRenderer());
            TableUtils.configureTable(jsonTreeTable, EnumSet.noneOf(TableUtils.TableOptions.class));
            // Walking backward and also expanding the next three row indices expands rows that
            // were just revealed below row i. For example, expanding the method row reveals up to
            // three rows, which are then expanded highest first. JTree ignores indices at or
            // beyond the row count.
            for(int i = jsonTreeTable.getTree().getRowCount() - 1; i >= 0; --i) {
                jsonTreeTable.getTree().expandRow(i);
                jsonTreeTable.getTree().expandRow(i + 3);
                jsonTreeTable.getTree().expandRow(i + 2);
                jsonTreeTable.getTree().expandRow(i + 1);
            }
            jsonTreeTable.addMouseListener(new DoubleClickDetailListener(2));

            return new ViewerContent(jsonTreeTable);

        } catch(IOException ioe) {
            // Failures reading either body, or parsing the request JSON, become an error view.
            return createErrorView(transaction, role, ioe);
        } catch(JSONException jse) {
            return createErrorView(transaction, role, jse);
        }
    }
}
