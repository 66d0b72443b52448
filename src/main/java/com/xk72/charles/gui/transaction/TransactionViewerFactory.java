/*
 * Builds lists of transaction viewers and editors for the request and response panels. Each method
 * makes new instances on every call, so lists from separate calls never share a viewer object, and
 * the returned ArrayList may be changed by the caller. When a list is given to TabbedViewerPanel,
 * its order is the tab order and setDefaultTabIndex indexes into it. Equal getPriority values are
 * settled by position: the priority search runs from the end of a stably sorted copy, so the later
 * entry wins.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.editors.FieldsEditor;
import com.xk72.charles.gui.transaction.editors.ChangeTrackingBodyEditor;
import com.xk72.charles.gui.transaction.editors.ChangeTrackingTextEditor;
import com.xk72.charles.gui.transaction.editors.CookieEditor;
import com.xk72.charles.gui.transaction.editors.BetterURLEditor;
import com.xk72.charles.gui.transaction.editors.HeadersEditor;
import com.xk72.charles.gui.transaction.editors.PlainTextEditor;
import com.xk72.charles.gui.transaction.editors.SetCookieEditor;
import com.xk72.charles.gui.transaction.editors.TextBodyEditor;
import com.xk72.charles.gui.transaction.editors.XmlBodyEditor;
import com.xk72.charles.gui.transaction.editors.amf.AMFBodyEditor;
import com.xk72.charles.gui.transaction.editors.json.JSONTreeBodyEditor;
import com.xk72.charles.gui.transaction.editors.json.JSONTextBodyEditor;
import com.xk72.charles.gui.transaction.editors.multipart.MultipartBodyEditor;
import com.xk72.charles.gui.transaction.editors.protobuf.ProtocolBuffersBodyEditor;
import com.xk72.charles.gui.transaction.editors.protobuf.ProtocolBuffersTreeBodyEditor;
import com.xk72.charles.gui.transaction.editors.urlencoded.URLEncodedBodyEditor;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.amf.AMFBodyViewer;
import com.xk72.charles.gui.transaction.viewers.amf.AMFRPCBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.AuthenticationViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CombinedRequestViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CompressedViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CookieViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CssViewer;
import com.xk72.charles.gui.transaction.viewers.gen.FlvViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HeadersViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HexViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HtmlViewer;
import com.xk72.charles.gui.transaction.viewers.gen.ImageViewer;
import com.xk72.charles.gui.transaction.viewers.gen.JavaScriptViewer;
import com.xk72.charles.gui.transaction.viewers.gen.PdfViewer;
import com.xk72.charles.gui.transaction.viewers.gen.RawViewer;
import com.xk72.charles.gui.transaction.viewers.gen.SWFBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.SetCookieViewer;
import com.xk72.charles.gui.transaction.viewers.gen.TextViewer;
import com.xk72.charles.gui.transaction.viewers.json.JSONBodyViewer;
import com.xk72.charles.gui.transaction.viewers.json.JSONHeaderViewer;
import com.xk72.charles.gui.transaction.viewers.json.JSONRPCBodyViewer;
import com.xk72.charles.gui.transaction.viewers.json.JSONTextViewer;
import com.xk72.charles.gui.transaction.viewers.multipart.MultipartBodyViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTextViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtocolBuffersTreeBodyViewer;
import com.xk72.charles.gui.transaction.viewers.urlencoded.URLEncodedBodyViewer;
import com.xk72.charles.gui.transaction.viewers.urlencoded.URLEncodedQueryViewer;
import com.xk72.charles.gui.transaction.viewers.websocket.WebSocketBodyViewer;
import com.xk72.charles.gui.transaction.viewers.xml.SoapViewer;
import com.xk72.charles.gui.transaction.viewers.xml.XmlTextViewer;
import com.xk72.charles.gui.transaction.viewers.xml.XmlTreeViewer;

import java.util.ArrayList;
import java.util.List;

/**
 * Transaction viewer factory.
 *  
 */
public class TransactionViewerFactory {

    /**
     * Default request viewers.
     * 
     * @return list of request viewers
     */
    public static List<TransactionViewer> createRequestViewers() {
        // HeadersViewer sits at index 0, so a default tab index of 0 over this list names it.
        List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
        viewers.add(new HeadersViewer());
        viewers.add(new URLEncodedQueryViewer());
        viewers.add(new CookieViewer());
        viewers.add(new AuthenticationViewer());
        viewers.add(new JSONHeaderViewer());
        return viewers;
    }

    /**
     * Compact default request viewers.
     * 
     * @return list of compact request viewers
     */
    public static List<TransactionViewer> createCompactRequestViewers() {
        // Differs from createRequestViewers in two places only: CombinedRequestViewer takes index
        // 1 instead of URLEncodedQueryViewer, and SetCookieViewer takes index 2 instead of
        // CookieViewer. The other three entries keep their positions.
        List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
        viewers.add(new HeadersViewer());
        viewers.add(new CombinedRequestViewer());
        viewers.add(new SetCookieViewer());
        viewers.add(new AuthenticationViewer());
        viewers.add(new JSONHeaderViewer());
        return viewers;
    }
    
    /**
     * Default response viewers.
     * 
     * @return list of response viewers
     */
    public static List<TransactionViewer> createResponseViewers() {
        // Nineteen body viewers. TabbedViewerPanel tabs every viewer whose content type matches
        // the stored or auto-detected config, or whose canView accepts the transaction, so several
        // can be tabbed at once, and their order here fixes the order of those tabs.
        List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
        viewers.add(new TextViewer());
        viewers.add(new HexViewer());
        viewers.add(new CompressedViewer());
        viewers.add(new HtmlViewer());
        viewers.add(new CssViewer());
        viewers.add(new JavaScriptViewer());
        viewers.add(new XmlTreeViewer());
        viewers.add(new SoapViewer());
        viewers.add(new AMFBodyViewer());
        viewers.add(new URLEncodedBodyViewer());
        viewers.add(new MultipartBodyViewer());
        viewers.add(new JSONRPCBodyViewer());
        viewers.add(new JSONBodyViewer());
        viewers.add(new JSONTextViewer());
        viewers.add(new XmlTextViewer());
        viewers.add(new ProtocolBuffersTreeBodyViewer());
        viewers.add(new ProtobufTextViewer());
        viewers.add(new WebSocketBodyViewer());
        // RawViewer is last here and in createFullResponseViewers, so whenever it is tabbed its
        // tab follows every other tabbed body viewer.
        viewers.add(new RawViewer());
        return viewers;
    }

    /**
     * Default response viewers, including additional viewers.
     * 
     * @return list of viewers
     */
    public static List<TransactionViewer> createFullResponseViewers() {
        // Same order as createResponseViewers, with ImageViewer, AMFRPCBodyViewer, PdfViewer, FlvViewer
        // and SWFBodyViewer added between the shared entries.
        List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
        // Twenty-four entries: the nineteen from createResponseViewers plus five more. An index
        // can therefore name different viewers in the two lists; for example, index 6 is
        // XmlTreeViewer there but ImageViewer here, while indices 0 to 5 agree.
        viewers.add(new TextViewer());
        viewers.add(new HexViewer());
        viewers.add(new CompressedViewer());
        viewers.add(new HtmlViewer());
        viewers.add(new CssViewer());
        viewers.add(new JavaScriptViewer());
        viewers.add(new ImageViewer());
        viewers.add(new XmlTreeViewer());
        viewers.add(new SoapViewer());
        // AMFRPCBodyViewer precedes AMFBodyViewer, so when both are tabbed the RPC tab comes
        // first.
        viewers.add(new AMFRPCBodyViewer());
        viewers.add(new AMFBodyViewer());
        viewers.add(new URLEncodedBodyViewer());
        viewers.add(new MultipartBodyViewer());
        viewers.add(new PdfViewer());
        viewers.add(new FlvViewer());
        viewers.add(new SWFBodyViewer());
        viewers.add(new JSONRPCBodyViewer());
        viewers.add(new JSONBodyViewer());
        viewers.add(new JSONTextViewer());
        viewers.add(new XmlTextViewer());
        viewers.add(new ProtocolBuffersTreeBodyViewer());
        viewers.add(new ProtobufTextViewer());
        viewers.add(new WebSocketBodyViewer());
        viewers.add(new RawViewer());
        return viewers;
    }

    /**
     * Default editors.
     * 
     * @param editable passed to the first editor
     * @return the list of editors
     */
    public static List<TransactionViewer> createEditors(boolean editable) {
        // Only BetterURLEditor receives the editable flag. The other three editors are built with
        // no arguments, so the flag reaches the first entry alone.
        List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
        viewers.add(new BetterURLEditor(editable));
        viewers.add(new HeadersEditor());
        viewers.add(new CookieEditor());
        viewers.add(new FieldsEditor());
        return viewers;
    }
    
    /**
     * Default body editors.
     * 
     * @return the list of body editors
     */
    public static List<TransactionViewer> createRequestEditors() {
        // Twelve body editors in fixed order. createCompactRequestEditors builds the same twelve
        // types in the same order, so an edit here must be repeated there to keep the two alike.
        List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
        viewers.add(new TextBodyEditor());
        viewers.add(new URLEncodedBodyEditor());
        viewers.add(new MultipartBodyEditor());
        viewers.add(new PlainTextEditor());
        viewers.add(new ChangeTrackingTextEditor());
        viewers.add(new ChangeTrackingBodyEditor());
        viewers.add(new XmlBodyEditor());
        viewers.add(new AMFBodyEditor());
        viewers.add(new JSONTextBodyEditor());
        viewers.add(new JSONTreeBodyEditor());
        viewers.add(new ProtocolBuffersBodyEditor());
        viewers.add(new ProtocolBuffersTreeBodyEditor());
        return viewers;
    }
    
    /**
     * Compact editors.
     * 
     * @return the compact list of editors
     */
    public static List<TransactionViewer> createCompactEditors() {
        // Unlike createEditors, this list has no BetterURLEditor and uses SetCookieEditor in place
        // of CookieEditor. Positions shift by one: HeadersEditor is index 0 here but index 1
        // there.
        List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
        viewers.add(new HeadersEditor());
        viewers.add(new SetCookieEditor());
        viewers.add(new FieldsEditor());
        return viewers;
    }
    
    /**
     * Compact body editors.
     * 
     * @return the compact list of body editors
     */
    public static List<TransactionViewer> createCompactRequestEditors() {
        // Same types and order as createRequestEditors, though each call still returns its own
        // instances.
        List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
        viewers.add(new TextBodyEditor());
        viewers.add(new URLEncodedBodyEditor());
        viewers.add(new MultipartBodyEditor());
        viewers.add(new PlainTextEditor());
        viewers.add(new ChangeTrackingTextEditor());
        viewers.add(new ChangeTrackingBodyEditor());
        viewers.add(new XmlBodyEditor());
        viewers.add(new AMFBodyEditor());
        viewers.add(new JSONTextBodyEditor());
        viewers.add(new JSONTreeBodyEditor());
        viewers.add(new ProtocolBuffersBodyEditor());
        viewers.add(new ProtocolBuffersTreeBodyEditor());
        return viewers;
    }
}
