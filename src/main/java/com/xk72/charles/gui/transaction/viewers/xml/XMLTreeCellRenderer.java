/*
 * Draws DOM nodes in a tree, choosing the label and icon by node kind. Any node with children gets
 * the element icon. Leaf attributes, text, comments, processing instructions and style sheets get
 * their own icons. Elements are labelled by qualified or local name, depending on a flag fixed at
 * construction.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.IconLoader;

import java.awt.Component;

import javax.swing.JTree;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.stylesheets.StyleSheet;

public final class XMLTreeCellRenderer extends CharlesTreeCellRenderer {
    /**
     * False with the no-argument constructor. When true, an element named soap:Body is shown as
     * Body. getLocalName returns null for elements built by a parser that is not namespace-aware.
     */
    private boolean showLocalName;

    public XMLTreeCellRenderer() {
    }

    public XMLTreeCellRenderer(boolean showLocalName) {
        this.showLocalName = showLocalName;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object object, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The superclass sets the default text and icon first. The branches below only override
        // them.
        super.getTreeCellRendererComponent(tree, object, selected, expanded, leaf, row, hasFocus);

        if (!leaf) {
            // This applies to any node with children, attributes included. The leaf-only icon
            // checks below keep it from being replaced.
            setIcon(IconLoader.loadIcon("element", tree));
        }

        // Attr is tested before Element. CDATASection extends Text, so the Text branch covers
        // CDATA too, while Comment extends CharacterData and not Text, so the branches do not
        // overlap.
        if (object instanceof Attr) {
            setText(((Attr)object).getName());
            if (leaf) {
                setIcon(IconLoader.loadIcon("attribute", tree));
            }
        } else if (object instanceof Element) {
            if (showLocalName) {
                setText(((Element)object).getLocalName());
            } else {
                setText(((Element)object).getNodeName());
            }
        } else if (object instanceof Text) {
            setText("");
            if (leaf) {
                setIcon(IconLoader.loadIcon("text", tree));
            }
        } else if (object instanceof DocumentType) {
            setText("DOCTYPE");
        } else if (object instanceof Comment) {
            setText("");
            if (leaf) {
                setIcon(IconLoader.loadIcon("comment", tree));
            }
        } else if (object instanceof ProcessingInstruction) {
            setText("");
            if (leaf) {
                setIcon(IconLoader.loadIcon("info", tree));
            }
        } else if (object instanceof StyleSheet) {
            setText("");
            if (leaf) {
                setIcon(IconLoader.loadIcon("style", tree));
            }
        }
        return this;
    }
}
