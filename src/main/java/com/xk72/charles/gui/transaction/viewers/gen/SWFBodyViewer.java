/*
 * Shows a summary of an SWF body as a name/value tree table. The body stream is read twice. A
 * first pass reads only the SWF header into rows for version, compression, length, size, frame
 * rate and frame count. A second pass reads the whole movie to list font tags under a "Fonts"
 * node. A failure to read the header replaces the whole view with a label holding the error. A
 * failure in the second pass only drops the font rows.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.TreeUtils;
import com.xk72.charles.gui.lib.treetable.ColumnTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableNode;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.ConfiguredValueFormatter;
import com.xk72.charles.lib.ValueFormatter;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseEvent;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.TreePath;

import org.lanreren.swf.DefineFont;
import org.lanreren.swf.DefineFontInfo;
import org.lanreren.swf.SwfHeader;
import org.lanreren.swf.SwfMovie;
import org.lanreren.swf.SwfTag;

/**
 * Viewer for SWF files.
 */
public class SWFBodyViewer extends AbstractScrollPaneTransactionViewer {

    private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.gen.SWFBodyViewer");

    private JTreeTable treeTable;
    private final ValueFormatter formatter = new ConfiguredValueFormatter();

    @Override
    public TransactionViewer.ViewerContentType getContentType() {
        return TransactionViewer.ViewerContentType.SWF;
    }

    @Override
    public String getTitle() {
        return "SWF";
    }

    /**
     * Viewable when the header text is exactly application/x-shockwave-flash. For other content
     * types it checks the stream for an SWF signature. A null header or stream, or an IOException
     * while checking, means not viewable.
     */
    @Override
    public boolean canView(Transaction transaction, int kind) {
        String header = AbstractTransactionViewer.getHeaderText(transaction, kind);
        InputStream in = getBodyStream(transaction, kind);
        if(header != null && in != null) {
            if(header.equals("application/x-shockwave-flash")) {
                return true;
            } else {
                try {
                    return SwfHeader.hasSwfSignature(in);
                } catch(IOException e) {
                    // not a swf
                }
            }
        }
        return false;
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int kind) {
        DefaultTreeTableNode treeRoot = new DefaultTreeTableNode("Root");

        // The first stream is used only for the header. The movie pass below opens a fresh stream,
        // because this one has already been partly read.
        try (InputStream in = getBodyStream(transaction, kind)) {
            if (in == null) {
                return null;
            }

            SwfHeader header = new SwfHeader();
            header.read(in);

            treeRoot.add(new DefaultTreeTableNode("Version", "" + header.getVersion()));
            treeRoot.add(new DefaultTreeTableNode("Compressed", "" + header.isCompressed()));
            treeRoot.add(new DefaultTreeTableNode("Length", formatter.formatSizeDetailed(header.getFileLength())));
            // Width and height are the frame rectangle maxima divided by 20 with integer division.
            // For example, an XMax of 11000 shows as 550.
            treeRoot.add(new DefaultTreeTableNode("Width", "" + (header.getFrameRect().getXMax() / 20L)));
            treeRoot.add(new DefaultTreeTableNode("Height", "" + (header.getFrameRect().getYMax() / 20L)));
            treeRoot.add(new DefaultTreeTableNode("Frame Rate", "" + header.getWholeFrameRate()));
            treeRoot.add(new DefaultTreeTableNode("Frames", "" + header.getFrameCount()));
        } catch (IOException e) {
            logger.log(Level.WARNING, e.toString(), e);

            // show the error in the viewer
            return createLabelContent(e.toString());
        }

        // A failure here leaves the header rows in place. Since the exception skips the code that
        // adds the Fonts node, no font rows are shown.
        try (InputStream in = getBodyStream(transaction, kind)) {
            SwfMovie movie = new SwfMovie();
            movie.read(in);

            // Running total of the byte lengths of all font tags. It becomes the value of the
            // Fonts node.
            int fontLength = 0;
            DefaultTreeTableNode fontRoot = new DefaultTreeTableNode("Fonts");
            for (SwfTag tag : movie.getTagReader().getTags()) {
                // A DefineFontInfo tag gives a named node with details. A DefineFont tag gives an
                // "<Anonymous>" node with only its glyph count. Other tags are only logged at
                // FINER.
                if (tag instanceof DefineFontInfo) {
                    DefineFontInfo fontInfo = (DefineFontInfo) tag;
                    DefaultTreeTableNode node = new DefaultTreeTableNode(fontInfo.getFontName(), formatter.formatSizeDetailed(tag.getLength()));
                    node.add(new DefaultTreeTableNode("Name", fontInfo.getName()));
                    node.add(new DefaultTreeTableNode("Style", fontInfo.getStyle()));
                    node.add(new DefaultTreeTableNode("Flags", fontInfo.getFlags()));
                    node.add(new DefaultTreeTableNode("Char Count", "" + fontInfo.getCharCount()));
                    node.add(new DefaultTreeTableNode("Chars", new String(fontInfo.getChars())));
                    // The Kerning row shows only the number of kerning records, and only when the
                    // tag has any.
                    if (fontInfo.getKerningRecords() != null) {
                        node.add(new DefaultTreeTableNode("Kerning", fontInfo.getKerningRecords().length + " records"));
                    }
                    fontRoot.add(node);
                    fontLength += tag.getLength();
                } else if (tag instanceof DefineFont) {
                    DefineFont font = (DefineFont) tag;
                    DefaultTreeTableNode fontNode = new DefaultTreeTableNode("<Anonymous>", formatter.formatSizeDetailed(tag.getLength()));
                    fontNode.add(new DefaultTreeTableNode("Char Count", "" + font.getGlyphCount()));
                    fontRoot.add(fontNode);
                    fontLength += tag.getLength();
                } else {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Unsupported tag: " + tag);
                    }
                }
            }

            // The Fonts node is added only if at least one font tag was found. Its value is the
            // total size, for example two tags of 100 and 250 bytes give the formatted size of
            // 350.
            if (!fontRoot.isEmpty()) {
                fontRoot.setValue(formatter.formatSizeDetailed(fontLength));
                treeRoot.add(fontRoot);
            }
        } catch (EOFException ignored) {
            // truncated content is ignored
        } catch (IOException e) {
            logger.log(Level.WARNING, "SWFBodyViewer failed to parse SWF: " + transaction + ": " + e, e);
        }

        ColumnTreeTableModel model = new ColumnTreeTableModel(treeRoot);
        model.addColumn("Name");
        model.addColumn("Value");

        treeTable = new JTreeTable(model) {
            @Override
            public String getToolTipText(MouseEvent event) {
                TreePath treePath = treeTable.getTree().getPathForLocation(event.getX(), event.getY());
                if(treePath != null) {
                    TreeTableNode node = (TreeTableNode)treePath.getLastPathComponent();
                    if(node.isLeaf()) {
                        int column = treeTable.getColumnModel().getColumnIndexAtX(event.getX());

                        return "" + node.getValueAt(column);
                    }
                }
                return null;
            }
        };
        treeTable.getTree().setRootVisible(false);
        treeTable.getTree().setShowsRootHandles(true);
        treeTable.addMouseListener(new DoubleClickDetailListener(1, 0));
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        setContent(treeTable);
        // Expands the tree with a level argument of 1, unlike the cookie viewers, which expand
        // everything.
        TreeUtils.setExpanded(treeTable.getTree(), true, 1);
        return new ViewerContent(treeTable);
    }

}
