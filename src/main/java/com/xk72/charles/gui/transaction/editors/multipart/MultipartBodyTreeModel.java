/*
 * Extends the read-only multipart tree model with editing, so that cells of a part are written
 * back into its name, content type, filename or value. Parts can also be added, removed or moved
 * up and down. Each structural change goes to the root body first, and a matching tree event is
 * fired only where the body reports a non-negative index, so the tree table refreshes. New file
 * parts come from a file chooser, are checked for size and are read whole into memory.
 */
package com.xk72.charles.gui.transaction.editors.multipart;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.MimeTypeMapHolder;
import com.xk72.charles.gui.transaction.viewers.multipart.MultipartTreeModel;
import com.xk72.charles.lib.multipart.MultipartBody;
import com.xk72.charles.lib.multipart.MultipartNameValue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFileChooser;

public class MultipartBodyTreeModel extends MultipartTreeModel {
    /**
     * That is 134,217,728 bytes.
     */
    private static final long maxFileSize = 1024 * 1024 * 128;

    public MultipartBodyTreeModel(MultipartBody body) {
        super(body);
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
        if (node instanceof MultipartNameValue) {
            if (column == 0 || column == 1 || column == 2 ||
                    column == 3 && ((byte[]) ((MultipartNameValue) node).getValue()).length < 1024) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setValueAt(Object aValue, Object node, int column) {
        if (node instanceof MultipartNameValue) {
            MultipartNameValue multipartNameValue = (MultipartNameValue) node;
            if (column == 0) {
                // An empty name stays an empty string, whereas an empty content type or filename
                // below becomes null.
                multipartNameValue.setName(aValue == null ? null : aValue.toString());
            } else if (column == 1) {
                multipartNameValue.setContentType(toStringOrNull(aValue));
            } else if (column == 2) {
                multipartNameValue.setFilename(toStringOrNull(aValue));
            } else if (column == 3) {
                // The typed text is encoded with the charset that charsetFor picks for the part's
                // current content type, so changing the content type first changes how later
                // values are stored.
                multipartNameValue.setValue(encodeValue(multipartNameValue.getContentType(), (String) aValue));
            }
        }
    }

    private String toStringOrNull(Object aValue) {
        String aString = aValue == null ? null : aValue.toString();
        // For example, an empty string clears the field instead of storing an empty value.
        return aString == null || aString.isEmpty() ? null : aString;
    }

    private byte[] encodeValue(String contentType, String value) {
        if (value == null) {
            return null;
        }
        Charset charset = charsetFor(contentType);
        return value.getBytes(charset);
    }

    // Moves the part at the given index one place up
    public void movePartUp(int index, MultipartNameValue part) {
        // A negative index means no move happened and no event is fired; otherwise both slots are
        // reported changed, the moved part at its new index and whatever child now occupies the
        // old one.
        int toInsert = ((MultipartBody) root).moveUp(index);
        if (toInsert >= 0) {
            fireNodesChanged(this, new Object[]{root}, new int[]{toInsert, index}, new Object[]{part, getChild(root, index)});
        }
    }

    // Moves the part at the given index one place down
    public void movePartDown(int index, MultipartNameValue part) {
        // As in movePartUp, the child now at index and the moved part at its new index are both
        // reported changed, and a negative result fires nothing.
        int toInsert = ((MultipartBody) root).moveDown(index);
        if (toInsert >= 0) {
            fireNodesChanged(this, new Object[]{root}, new int[]{index, toInsert}, new Object[]{getChild(root, index), part});
        }
    }

    public void deletePart(MultipartNameValue part) {
        // Only a part the body actually removes, reported by a non-negative index, produces a
        // removal event.
        int toDelete = ((MultipartBody) root).remove(part);
        if (toDelete >= 0) {
            fireNodesRemoved(this, new Object[]{root}, new int[]{toDelete}, new Object[]{part});
        }
    }

    public void addTextPart() {
        // A placeholder part named name, holding the UTF-8 bytes of value and no content type or
        // filename; the event uses the index the body returns.
        int toInsert = ((MultipartBody) root).add(new MultipartNameValue("name", "value".getBytes(StandardCharsets.UTF_8), null, null));
        MultipartNameValue part = ((MultipartBody) root).get(toInsert);

        fireNodesInserted(this, new Object[]{root}, new int[]{toInsert}, new Object[]{part});
    }

    public void addFilePart() {
        JFileChooser fileChooser = FileChooserFactory.createFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // A cancelled dialog leaves the body unchanged.
        if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            if (!selectedFile.isFile()) {
                CharlesContext.getInstance().error("Selected file is not a file.");
                return;
            }
            // The size is checked before reading, so a file over the limit is never loaded into
            // memory.
            if (selectedFile.length() > maxFileSize) {
                CharlesContext.getInstance().error("Selected file exceeds the maximum file size of 128 MB");
                return;
            }

            byte[] bytes;
            try {
                bytes = Files.readAllBytes(selectedFile.toPath());

                // The content type is looked up for the file in the shared MIME map, and the
                // file's own name becomes the part's filename.
                String contentType = MimeTypeMapHolder.getFileTypeMap().getContentType(selectedFile);
                int toInsert = ((MultipartBody) root).add(new MultipartNameValue("name", bytes, contentType, selectedFile.getName()));
                MultipartNameValue part = ((MultipartBody) root).get(toInsert);

                fireNodesInserted(this, new Object[]{root}, new int[]{toInsert}, new Object[]{part});
            } catch (IOException e) {
                // A read failure is reported, and no part is added.
                CharlesContext.getInstance().error("Error reading file", "Unexpected error reading content from selected file", e);
            }
        }
    }
}
