/*
 * Settings panel that lists the certificates in the SSL manager's certificate store, with buttons
 * to import PEM or P12 files and to remove rows. The table model wraps the store. A component
 * listener reloads the model whenever the table panel is shown. Selection and model listeners keep
 * the Remove button tied to whether a removable row is selected. The panel holds no edited values
 * of its own, so save always succeeds and updateForm has nothing to refresh.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.RowTableModel;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.settings.ImportCertificateHelper.CertificatesTableModel;
import com.xk72.charles.ssl.SSLCertificateStore;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class ServerSSLCertificatesSettingsPanel extends SettingsPanel {

	/**
	 * This field is package-visible so TableReloadListener can call reload on it.
	 */
	final CertificatesTableModel tableModel;

	final JTable table;

	public ServerSSLCertificatesSettingsPanel() {
		super(CharlesContext.getInstance().getBundle().getString("settings.importedSSLCertificates.name"));
		setHelp(ctx.getBundle().getString("settings.importedSSLCertificates.help"));
		final SSLCertificateStore sslCertificateStore = ctx.getSSLManager().getCertificateStore();
		tableModel = new CertificatesTableModel(sslCertificateStore);
		// Before every layout pass, column 0 goes through TableUtils.fillColumn, and only then
		// does the normal table layout run.
		table = new JTable(tableModel) {
			@Override
			public void doLayout() {
				TableUtils.fillColumn(this, 0);
				super.doLayout();
			}
		};
		UIUtils.configureTable(table);
		table.addMouseListener(new CertificateTableMouseAdapter(this, table));
		JComponent tablePanel = createTablePanel(table);
		// The table panel is nested inside the import helper's panel, which also receives the
		// store.
		add(ImportCertificateHelper.createImportPanel(sslCertificateStore, tablePanel), "grow,push");
		// The listener is attached after wrapping and reloads the model from the store every time
		// this panel becomes shown.
		tablePanel.addComponentListener(new TableReloadListener(this));
	}

	private JComponent createTablePanel(final JTable table) {
		TableUtils.configureTable(table);
		tableModel.addTableModelListener(new RowSelectionListener(this, table));

		// The layout has three rows: the blurb, the table with a 100lp filling row, and the button
		// row.
		final JPanel panel = new JPanel(new MigLayout("wrap,fill,ins 0", "[fill,grow]", "[][100lp,fill][]"));
		panel.add(FormUtils.createBlurb(ctx.getBundle().getString("settings.importedSSLCertificates.blurb")));
		// The scroll pane's width is pinned to the table's preferred width as measured here, after
		// the table has been configured.
		panel.add(new JScrollPane(table), "push,width " + table.getPreferredSize().width + "px");

		final JButton importPEMButton = new JButton(new AbstractAction("Import PEM") {
			@Override
			public void actionPerformed(ActionEvent e) {
				ImportCertificateHelper.importPem(ServerSSLCertificatesSettingsPanel.this, new CertificateImportListener(ServerSSLCertificatesSettingsPanel.this));
			}
		});
		final JButton importP12Button = new JButton(new AbstractAction("Import P12") {
			@Override
			public void actionPerformed(ActionEvent e) {
				ImportCertificateHelper.importP12(ServerSSLCertificatesSettingsPanel.this, new CertificateImportListener(ServerSSLCertificatesSettingsPanel.this));
			}
		});
		final JButton removeButton = new JButton(new RemoveAction(this, "Remove", table));
		// The button starts disabled. The selection and table-model listeners added below change
		// its state as rows are selected or the model changes.
		removeButton.setEnabled(false);

		// Delete and Backspace both map to the action object of the Remove button while focus is
		// anywhere within the table.
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete");
		table.getActionMap().put("delete", removeButton.getAction());

		table.getSelectionModel().addListSelectionListener(new SelectionButtonListener(this, removeButton, table));
		table.getModel().addTableModelListener(new TableChangeButtonListener(this, removeButton, table));

		final JPanel topButtonPanel = new JPanel(new MigLayout("fill,ins 0", "[center]"));
		topButtonPanel.add(importPEMButton, "split,wmin button");
		topButtonPanel.add(importP12Button, "wmin button");
		topButtonPanel.add(removeButton, "wmin button");
		panel.add(topButtonPanel);
		return panel;
	}

	/**
	 * Returns true as soon as any selected row is removable according to the model. An empty
	 * selection returns false. The cast requires the table's model to be a RowTableModel.
	 */
	static <T> boolean hasRemovableSelection(JTable table) {
		final RowTableModel model = (RowTableModel) table.getModel();
		for (final int row : table.getSelectedRows())
			if (model.isRemovable(row))
				return true;
		return false;
	}

	@Override
	public boolean save() {
		return true;
	}

	public void updateForm() {
	}

}
