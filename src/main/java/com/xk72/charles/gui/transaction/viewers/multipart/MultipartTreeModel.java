/*
 * Presents a parsed MultipartBody as a tree table whose root is the body and whose children are
 * its parts. The columns show the part, its Content-Type, its file name and a preview of its
 * value. Only MultipartBody nodes report children, and hasNestedParts uses this to decide whether
 * root handles are shown. Small part data is decoded as text with a charset chosen from the part's
 * Content-Type.
 */
package com.xk72.charles.gui.transaction.viewers.multipart;

import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.lib.ConfiguredValueFormatter;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.lib.multipart.MultipartBody;
import com.xk72.charles.lib.multipart.MultipartNameValue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A TreeTableModel that represents a Multipart request or response body.
 */
public class MultipartTreeModel extends AbstractTreeTableModel {

	public MultipartTreeModel(MultipartBody body) {
		super(body);
	}

	@Override
	public int getColumnCount() {
		return 4;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return TreeTableModel.class;
		default:
			return String.class;
		}
	}

	@Override
	public String getColumnName(int columnIndex) {
        switch(columnIndex) {
            case 0: return "Part";
            case 1: return "Content-Type";
            case 2: return "File name";
            case 3: return "Value";
            default: return null;
        }
    }

	@Override
	public Object getValueAt(Object node, int columnIndex) {
		if (columnIndex == 0) {
			return node;
		}

		// Rows that are not MultipartNameValue, and column indexes outside 1 to 3, fall through to
		// a null, blank cell.
		if (node instanceof MultipartNameValue) {
			MultipartNameValue part = (MultipartNameValue) node;
			switch (columnIndex) {
				case 1: return part.getContentType();
				case 2: return part.getFilename();
				// The cast needs each part's value to be a byte array or null.
				case 3: return formatContent(part.getContentType(), (byte[]) part.getValue());
			}
		}

		return null;
	}

	private String formatContent(String mimeType, byte[] data) {
		if (data == null) {
			return null;
		}

		// small parts are shown as text, larger ones by their size only
		if (data.length < 1024) {
			Charset cs = charsetFor(mimeType);
			return new String(data, cs);
		} else {
			return new ConfiguredValueFormatter().formatSize(data.length);
		}
	}

    /**
     * A missing Content-Type gives UTF-8. A charset parameter is used when the JVM recognises it.
     * Without one, text/plain gives UTF-8 and any other type gives ISO-8859-1, so "text/html"
     * decodes as ISO-8859-1. The prefix test is case-sensitive.
     */
    protected Charset charsetFor(String contentType) {
        Charset cs;
        if (contentType == null) {
            // assume UTF-8:
            cs = StandardCharsets.UTF_8;
        } else {
            String charsetName = ContentTypes.parseCharset(contentType);
            if (charsetName == null) {
                if (contentType.startsWith("text/plain")) {
                    cs = StandardCharsets.UTF_8;
                } else {
                    cs = StandardCharsets.ISO_8859_1;
                }
            } else {
                // Falls back to ISO-8859-1 on an unknown or illegal charset name from the header.
                try {
                    cs = Charset.forName(charsetName);
                } catch (IllegalArgumentException e) {
                    cs = StandardCharsets.ISO_8859_1;
                }
            }
        }
        return cs;
    }

	@Override
	public Object getChild(Object parent, int index) {
		if (parent instanceof MultipartBody) {
			MultipartBody body = (MultipartBody) parent;
			return body.getParts().get(index);
		}

		return null;
	}

	@Override
	public int getChildCount(Object parent) {
		if (parent instanceof MultipartBody) {
			MultipartBody body = (MultipartBody) parent;
			return body.getPartCount();
		} else {
			return 0;
		}
	}

	/**
	 * Returns true once any top-level part reports children, and with this model's getChildCount
	 * that happens only when a part is itself a MultipartBody.
	 */
	public boolean hasNestedParts() {
		Object root = getRoot();
		int n = getChildCount(root);

		for (int i = 0; i < n; i++) {
			if (getChildCount(getChild(root, i)) > 0) {
				return true;
			}
		}

		return false;
	}

}
