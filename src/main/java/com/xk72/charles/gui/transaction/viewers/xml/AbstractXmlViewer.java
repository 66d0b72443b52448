/*
 * Base for the XML viewers. It decides whether a transaction part is XML, either from its
 * content-type header or from an XML declaration near the start of the body. It also prepares the
 * body as a SAX InputSource for parsing. Both the sniffing in canView and the load in
 * startAsyncLoad use findXmlDeclarationOffset. The load rewrites the text so that subclasses must
 * undo the rewrite after parsing.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.util.Strings;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.xml.sax.InputSource;

public abstract class AbstractXmlViewer extends AbstractScrollPaneTransactionViewer {
    /**
     * canView sets this to false at the start of every call and to true only when the header alone
     * matched, so it describes the most recent check.
     */
    protected boolean bodyMatched;

    /**
     * Decodes at most the first 1024 bytes. A null or unsupported charset falls back to the
     * platform default, and a null array gives null. A multibyte character cut at the 1024 limit
     * may decode oddly, but the prefix test only looks at the start.
     */
    private static String decodeHead(byte[] bytes, String charset) {
        String head;

        if (bytes != null) {
            if (charset != null) {
                try {
                    head = new String(bytes, 0, Math.min(1024, bytes.length), charset);
                } catch (UnsupportedEncodingException e) {
                    head = new String(bytes, 0, Math.min(1024, bytes.length));
                }
            } else {
                head = new String(bytes, 0, Math.min(1024, bytes.length));
            }
        } else {
            head = null;
        }

        return head;
    }

    protected static int findXmlDeclarationOffset(byte[] bytes, String charset) {
        String head = decodeHead(bytes, charset);
        if (head != null) {
            // Leading whitespace is allowed. For a head of "\n  <?xml version=..." the trimmed
            // text matches and indexOf returns 3, an index into the decoded head. A byte-order
            // mark is not removed by trim, and "<?xml" must be followed by a space.
            return head.trim().startsWith("<?xml ") ? head.indexOf("<?xml ") : -1;
        }
        return -1;
    }

    public ViewerContentType getContentType() {
        return ViewerContentType.XML;
    }

    protected InputSource startAsyncLoad(Transaction transaction, int part) {
        Fields fields = AbstractTransactionViewer.getFields(transaction, part);
        byte[] bodyBytes = getBodyBytes(transaction, part);

        String charset = ContentTypes.detectCharset(fields, bodyBytes);
        // UTF-8 is the fallback when neither the headers nor the body give a charset.
        if (charset == null) charset = "UTF-8";

        int offset = findXmlDeclarationOffset(bodyBytes, charset);
        // -1 means there is no declaration, so decoding starts at the first byte.
        if (offset < 0) offset = 0;

        String text = ContentTypes.decodeText(charset, bodyBytes, offset, bodyBytes.length - offset);

        // Doubling every ampersand lets a bare & in the body parse. Example: a & b becomes a &amp;
        // b, the parser reads it back as a & b, and AbstractXmlDocumentLoader reverts what the
        // parser left.
        String fixed = Strings.replace(text, "&", "&amp;");

        InputSource is = new InputSource(new StringReader(fixed));
        // The transaction URL becomes the parser's base, so relative references in the document
        // resolve against it.
        is.setSystemId(transaction.toURL().toString());
        return is;
    }

    public boolean canView(Transaction transaction, int part) {
        // This is reset first so that an earlier positive result does not carry over when this
        // part fails both checks.
        bodyMatched = false;
        String headerText = AbstractTransactionViewer.getHeaderText(transaction, part);
        if (ContentTypes.isXmlType(headerText)) {
            bodyMatched = true;
            return true;
        }

        boolean result;

        // look a little deeper
        if (hasBody(transaction, part)) {
            Fields fields = AbstractTransactionViewer.getFields(transaction, part);
            byte[] bodyBytes = getBodyBytes(transaction, part);
            // Only the charset from the header fields is used here, not detectCharset. When it is
            // null, decodeHead uses the platform default.
            String charset = ContentTypes.getCharset(fields);
            result = findXmlDeclarationOffset(bodyBytes, charset) != -1;
        } else {
            result = false;
        }

        return result;
    }
}
