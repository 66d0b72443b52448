/*
 * Panel that shows a chain of certificates as a two-column tree table of field names and values,
 * with one top-level node per certificate. setCertificates clears the tree under a hidden root,
 * adds a node built by PrincipalFormatter for each certificate and tells the model its structure
 * changed. The table's layout packs the field column and gives the rest of the width to the value
 * column.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.TableUtils;

import com.xk72.charles.gui.lib.TreeUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.general.PrincipalFormatter;
import com.xk72.charles.lib.ConfiguredValueFormatter;
import com.xk72.charles.lib.ValueFormatter;

import java.awt.GridLayout;
import java.security.cert.Certificate;
import java.util.EnumSet;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CertificateChainPanel extends JPanel {
    private final DefaultTreeTableNode root;
    private final DefaultTreeTableModel model;
    private final JTreeTable table;
    private final ValueFormatter formatter = new ConfiguredValueFormatter();
    private Certificate[] certs;

    public CertificateChainPanel() {
        super(new GridLayout(1, 1));

        root = new DefaultTreeTableNode("Certificates");
        model = new DefaultTreeTableModel(root);
        model.addColumn("Field");
        model.addTypedColumn("Value", String.class);
        // doLayout is overridden so column widths are recomputed on each layout pass: column 0 is
        // packed to its contents, column 1 fills what remains, then normal layout runs.
        table = new JTreeTable(model) {
            @Override
            public void doLayout() {
                TableUtils.packColumn(this, 0, 5);
                TableUtils.fillColumn(this, 1);
                super.doLayout();
            }
        };
        add(prepareTable(table));

        // The group box title comes from the root node's name set above.
        UIUtils.setGroupBoxTitle(this, root.getName());
    }

    protected JScrollPane prepareTable(final JTreeTable table) {
        UIUtils.configureTreeTable(table);
        TableUtils.configureTable(table, EnumSet.noneOf(TableUtils.TableOptions.class));
        TreeUtils.setExpanded(table.getTree(), true, 1);
        table.getTree().setRootVisible(false);
        table.getTree().setShowsRootHandles(true);
        table.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());

        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        table.setShowVerticalLines(false);
        table.addMouseListener(new DoubleClickDetailListener(1));

        final JScrollPane scrollPane = new JScrollPane(table);
        UIUtils.removeScrollBorder(scrollPane);
        return scrollPane;
    }

    public Certificate[] getCertificates() {
        return certs;
    }

    public CertificateChainPanel setCertificates(Certificate[] certs) {
        this.certs = certs;
        // Old children are always cleared first, so a null or empty array leaves an empty tree
        // while still being stored as the current certificates.
        root.removeAllChildren();
        if (certs != null)
            for (Certificate cert : certs)
                root.add(PrincipalFormatter.buildCertificateNode(cert, formatter));

        // Without this structure event the tree would keep showing the replaced children.
        model.nodeStructureChanged(root);
        return this;
    }
}
