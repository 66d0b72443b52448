/*
 * Shared base for JSON viewers. It decides whether a transaction part holds JSON and turns text
 * into a parsed value. Detection trusts a JSON content type outright. For loosely typed content it
 * checks the first significant character of a decoded prefix of the body and then parses the whole
 * body. Parsing first removes comments and any JSONP callback wrapper, then hands the text to
 * JSONUtils.parse.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.model.Transaction;
import com.xk72.json.JSONUtils;
import com.xk72.proxy.Fields;
import com.xk72.util.GlobRegex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONTokener;

public abstract class AbstractJSONViewer extends AbstractScrollPaneTransactionViewer {
    @Override
    public TransactionViewer.ViewerContentType getContentType() {
        return TransactionViewer.ViewerContentType.JSON;
    }

    private static String stripComments(String s) {
        // Because of MULTILINE, ^ and $ match at each line break, so only lines that begin with //
        // are removed. A // after code on the same line is kept.
        final Pattern LINE_COMMENT = GlobRegex.compileWithFlags("^//.*$", Pattern.MULTILINE);
        s = LINE_COMMENT.matcher(s).replaceAll("");
        final Pattern MULTILINE_COMMENT = GlobRegex.compileWithFlags("/\\*.*?\\*/", Pattern.DOTALL);
        s = MULTILINE_COMMENT.matcher(s).replaceAll("");
        return s;
    }

    protected static String stripJsonpWrapper(String s) {
        // The callback name is letters, digits, underscores and dots, followed by a bracketed
        // body, an optional ";" and trailing whitespace. For example, cb.x({"a":1}); gives
        // {"a":1}. When there is no match, the original s is returned with its comments still in
        // it.
        final Pattern JSONP = GlobRegex.compileWithFlags("^\\s*[a-zA-Z0-9_\\.]+\\((.*)\\);?\\s*$", Pattern.DOTALL);
        Matcher matcher = JSONP.matcher(stripComments(s));
        if(matcher.matches()) {
            return matcher.group(1);
        }
        return s;
    }

    private static String stripJsonpWrapperOpen(String s) {
        // Unlike stripJsonpWrapper, no closing parenthesis is required, because the sniffed prefix
        // may end before the wrapper closes.
        final Pattern JSONP = GlobRegex.compileWithFlags("^\\s*[a-zA-Z0-9_\\.]+\\((.*)", Pattern.DOTALL);
        Matcher matcher = JSONP.matcher(stripComments(s));
        if(matcher.matches()) {
            return matcher.group(1);
        }
        return s;
    }

    protected static Object parseJson(String json) {
        json = stripJsonpWrapper(json);
        return JSONUtils.parse(json);
    }


    /**
     * Bytes decoded for the first-character check, so a large body is not decoded in full just to
     * reject it.
     */
    private static final int sniffLength = 20480;

    /**
     * A JSON content type returns true without the body. JavaScript types, the exact strings
     * text/plain, text/html and application/octet-stream, or an X-JSON header, need a non-null
     * body that passes isJsonBody. Anything else, including a null header text, gives false.
     */
    public static boolean isJsonContent(String headerText, Fields fields, byte[] body) {
        if(headerText != null) {
            if (ContentTypes.isJsonType(headerText)) return true;
            if(ContentTypes.isJavaScriptType(headerText)
                    || headerText.equals("text/plain")
                    || headerText.equals("text/html")
                    || headerText.equals("application/octet-stream")
                    || (fields != null && fields.getField("X-JSON") != null)) {
                if(body != null) return isJsonBody(fields, body);
            }
        }
        return false;
    }

    @Override
    public boolean canView(Transaction transaction, int role) {
        String headerText = AbstractTransactionViewer.getHeaderText(transaction, role);
        Fields fields = AbstractTransactionViewer.getFields(transaction, role);
        // The first call passes a null body, so it only checks the content type. The body bytes
        // are fetched only when that check fails.
        return isJsonContent(headerText, fields, null) || isJsonContent(headerText, fields, getBodyBytes(transaction, role));
    }

    private static boolean isJsonBody(Fields fields, byte[] body) {
        try {
            /* we strip not only whitespace but JSONP wrapper as well */
            String s = ContentTypes.decodeText(fields, body, 0, Math.min(body.length, sniffLength));
            s = stripJsonpWrapperOpen(s);
            JSONTokener jst = new JSONTokener(s);
            // nextClean skips whitespace, so a body must start with { or [. Bare scalars such as
            // 42 or "x" are rejected here.
            char startChar = jst.nextClean();
            if(startChar != '{' && startChar != '[') {
                return false;
            }
            // The whole body is decoded and parsed so that a valid start with a broken tail is
            // rejected. Only JSONException is turned into false.
            parseJson(ContentTypes.decodeText(fields, body));
            return true;
        } catch(JSONException jse) {
            return false;
        }
    }
}
