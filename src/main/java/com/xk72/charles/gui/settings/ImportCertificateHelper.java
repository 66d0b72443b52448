/*
 * Imports certificates with their private keys into a secure store and builds the UI around that
 * store. createImportPanel shows a given component only while the store is unlocked, and otherwise
 * a message with Unlock, Reset and Create buttons, kept current through a state listener.
 * importPem runs a form that reads a PEM certificate chain and key into a CertificateEntry, and
 * importP12 loads a PKCS#12 file through the SSL manager's certificate loader, letting the user
 * pick one entry when there are several. The chosen entry goes to a CertificateSelectedListener,
 * and CertificatesTableModel mirrors the store, writing additions and removals through to it.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.certificate.CertificateEntry;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.DialogUtils;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.general.PrincipalFormatter;
import com.xk72.charles.lib.CompositeFileFilter;
import com.xk72.charles.ssl.SSLCertificateStore;
import com.xk72.charles.ssl.SSLCertificateStore.State;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

/**
 * Importing certificates with their private keys, from PEM files or PKCS#12 files, and the panel
 * that shows the Secure Store they are kept in.
 */
public class ImportCertificateHelper {
	/**
	 * Failures logged here at FINE are expected ones, such as a locked store or a key file that
	 * cannot be read while its path is being typed.
	 */
	private static final Logger LOG = Logger.getLogger("com.xk72.charles.gui.settings.ImportCertificateHelper");

	/**
	 * Told the certificate the user chose to import.
	 */
	public interface CertificateSelectedListener {

		/**
		 * Not called when the file chooser or PEM dialog is cancelled, or when the PKCS#12 file
		 * yields no certificates.
		 */
		public void certificateSelected(CertificateEntry certificate);
	}

	/**
	 * Shows the component while the secure store is unlocked; otherwise explains the store's state
	 * and offers to unlock, reset or create it.
	 */
	public static JComponent createImportPanel(final SSLCertificateStore store, final JComponent unlockedComponent) {
		// Starts empty; filling it in is left to the SecureStorePanelUpdater, which is given this
		// area below.
		final JTextArea area = FormUtils.createBlurb("");
		final JButton unlockButton = new JButton(new AbstractAction("Unlock") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// No result is handled here; a change in the store's state reaches the panel
				// through the updater registered as a state listener.
				store.unlock();
			}
		});
		// Created without an action: its listener is added once the outer panel exists, because
		// the confirmation dialog is parented on that panel.
		final JButton resetButton = new JButton("Reset…");
		final JButton createButton = new JButton(new AbstractAction("Create") {
			@Override
			public void actionPerformed(ActionEvent e) {
				store.create();
			}
		});

		final JPanel lockedPanel = new JPanel(new MigLayout("wrap,fillx,ins 0", "[fill,grow]"));
		lockedPanel.add(area, "width 400lp");
		final JPanel buttons = new JPanel(new MigLayout("ins 0", "[center]"));
		buttons.add(unlockButton, "split,wmin button");
		buttons.add(resetButton, "wmin button");
		buttons.add(createButton, "wmin button");
		lockedPanel.add(buttons);

		// One updater is used for the first update, for registering in addNotify and for removing
		// in removeNotify, so the same object is both added and removed.
		final SecureStorePanelUpdater updater = new SecureStorePanelUpdater(area, lockedPanel, unlockedComponent, unlockButton, resetButton, createButton);
		// The store's state listener is only held while the panel is showing.
		final JPanel panel = new JPanel(new MigLayout("wrap,fill,ins 0,hidemode 3", "[fill,grow]")) {
			@Override
			public void addNotify() {
				super.addNotify();
				// Registers the updater and feeds stateChanged with what addStateListener returns,
				// so the panel catches up with any change made while it was hidden.
				updater.stateChanged(store.addStateListener(updater));
			}

			@Override
			public void removeNotify() {
				// Without this, the store would keep calling the updater of a panel that is no
				// longer displayed.
				store.removeStateListener(updater);
				super.removeNotify();
			}
		};
		resetButton.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The store is destroyed only after an explicit OK; Cancel or closing the dialog
				// leaves it untouched.
				if (ExtendedJOptionPane.showConfirm(panel,
						"Resetting the Secure Store deletes it and every certificate and key in it.\nDo you want to reset it?",
						"Reset Secure Store", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
					store.destroy();
				}
			}
		});
		// With hidemode 3 in the layout, whichever of these two components is hidden takes up no
		// space.
		panel.add(lockedPanel, "growx");
		panel.add(unlockedComponent, "push,grow");
		// stateChanged runs once here, before the panel is first shown, with what addStateListener
		// returns when passed null.
		updater.stateChanged(store.addStateListener(null));
		return panel;
	}

	/**
	 * Asks for a PEM certificate and its private key; the listener is told the certificate if the
	 * user imports it.
	 */
	public static void importPem(final Component parent, final CertificateSelectedListener listener) {
		final ImportPemPanel panel = new ImportPemPanel();
		// Configured with setSaveConfig(false) and an Import label; the result is read from
		// panel.entry once the dialog closes.
		final SettingsDialog.SubSettingsDialog dialog = new SettingsDialog.SubSettingsDialog(parent, panel.getTitle(), panel);
		dialog.setSaveConfig(false);
		dialog.setOkLabel("Import");
		// entry is assigned by ImportPemPanel.preSave only after both the certificate and the key
		// have been read, so a saved dialog with a non-null entry means a complete import.
		if (dialog.showAndWait() == SettingsDialog.STATE_SAVED && panel.entry != null) {
			listener.certificateSelected(panel.entry);
		}
	}

	/**
	 * Asks for a PKCS#12 file and its password; when the file holds several certificates the user
	 * chooses one.
	 */
	public static void importP12(final Component parent, final CertificateSelectedListener listener) {
		final JFileChooser chooser = FileChooserFactory.createFileChooser();
		final CompositeFileFilter filter = new CompositeFileFilter("p12", "PKCS#12 Files");
		filter.addExtension("pfx");
		chooser.addChoosableFileFilter(filter);
		chooser.setFileFilter(filter);
		// Cancelling the chooser returns before anything is loaded.
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		final File file = chooser.getSelectedFile();
		// The loader takes a Dialog parent: the parent itself if it is one, otherwise its nearest
		// Dialog ancestor, which is null when there is none.
		final Dialog dialogParent = parent instanceof Dialog ? (Dialog) parent : (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, parent);
		final Collection<CertificateEntry> entries = CharlesContext.getInstance().getSSLManager().getCertificateLoader()
				.loadCertificates(file, file.getName(), "import the certificate", true, dialogParent);
		// A null result and an empty collection are handled alike: nothing is imported and the
		// listener is not called.
		if (entries == null || entries.isEmpty()) {
			return;
		}
		// A single entry is passed on at once, without showing the chooser table.
		if (entries.size() == 1) {
			listener.certificateSelected(entries.iterator().next());
			return;
		}

		// The entries are copied into an indexable list, and the first row is preselected so there
		// is a selection when the dialog opens.
		final JTable table = new JTable(new EntriesTableModel(new ArrayList<CertificateEntry>(entries)));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().setSelectionInterval(0, 0);
		TableUtils.configureTable(table);
		final JPanel panel = new JPanel(FormUtils.createContentLayout());
		panel.add(FormUtils.createBlurb("The file holds more than one certificate. Choose the certificate to import."));
		panel.add(new JScrollPane(table), "push,grow,height 100lp");
		DialogUtils.showOkCancelDialog("Choose Certificate", panel, table, new CertificateSelectedActionListener(table, listener), parent);
	}

	/**
	 * An X.509 certificate is described by its formatted subject name; any other certificate by
	 * its type string.
	 */
	static String describe(final Certificate certificate) {
		if (certificate instanceof X509Certificate) {
			return PrincipalFormatter.format(((X509Certificate) certificate).getSubjectX500Principal());
		}
		return certificate.getType();
	}

	/**
	 * The certificates with keys in the secure store, one per row. Adding a row stores the
	 * certificate, removing a row deletes it from the store. Column -1 gives a row's entry.
	 */
	public static class CertificatesTableModel extends AbstractRowsTableModel<CertificateEntry> {
		/**
		 * Every add and remove goes to this store first; the rows follow only once the store call
		 * succeeds.
		 */
		private final SSLCertificateStore store;

		public CertificatesTableModel(final SSLCertificateStore store) {
			this.store = store;
			// Rows are loaded at construction, so a store that is locked at that moment gives an
			// empty table until reload is called again.
			reload();
		}

		/**
		 * Reads the rows from the store again; a store that is not unlocked has none.
		 */
		public void reload() {
			List<CertificateEntry> entries;
			try {
				// Copied into a new list, so the rows do not share the collection the store
				// returns.
				entries = new ArrayList<CertificateEntry>(store.getServerCertificates());
			} catch (GeneralSecurityException | IOException e) {
				// Any security or I/O failure yields an empty row list and a FINE log entry
				// instead of an error shown to the user.
				LOG.log(Level.FINE, "Cannot list the certificates in the secure store", e);
				entries = new ArrayList<CertificateEntry>();
			}
			setRows(entries);
			// The rows just read are not unsaved edits, so the dirty flag is cleared.
			setDirty(false);
		}

		@Override
		public CertificateEntry newRow() {
			// There is no blank entry for a stored certificate, so this returns null; entries come
			// in through addRow.
			return null;
		}

		@Override
		public int addRow(final CertificateEntry item) {
			try {
				// The row added is the entry the store returns, not the one passed in, so the
				// table holds the store's own entry.
				return super.addRow(store.addServerCertificate(item));
			} catch (GeneralSecurityException | IOException e) {
				CharlesContext.getInstance().error("Import Failed", e);
				// On failure the error is reported and -1 is returned, with no row added.
				return -1;
			}
		}

		@Override
		public void removeRow(final int toRemove) {
			try {
				// The store is changed first; if that fails, the error is shown and the row stays,
				// so the table keeps showing a certificate the store still holds.
				store.removeCertificate(getRowAt(toRemove));
				super.removeRow(toRemove);
			} catch (GeneralSecurityException | IOException e) {
				CharlesContext.getInstance().error("Remove Failed", e);
			}
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(final int column) {
			return column == 0 ? "Certificate" : "Expires";
		}

		@Override
		public Class<?> getColumnClass(final int column) {
			return column == 0 ? String.class : Date.class;
		}

		@Override
		public Object getValueAt(final int row, final int column) {
			final CertificateEntry entry = getRowAt(row);
			switch (column) {
				case -1:
					return entry;
				case 0:
					return describe(entry.getCertificate());
				default:
					// Any column other than -1 and 0 gives the expiry date, which is null for a
					// certificate that is not X.509.
					return entry.getCertificate() instanceof X509Certificate ? ((X509Certificate) entry.getCertificate()).getNotAfter() : null;
			}
		}
	}

	/**
	 * The certificates read from a file, for choosing one. Column -1 gives a row's entry.
	 */
	static class EntriesTableModel extends AbstractTableModel {
		private final List<CertificateEntry> entries;

		EntriesTableModel(final List<CertificateEntry> entries) {
			// The list is used as given, not copied; importP12 passes in a fresh copy of the
			// loader's entries.
			this.entries = entries;
		}

		@Override
		public int getRowCount() {
			return entries.size();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public String getColumnName(final int column) {
			return "Certificate";
		}

		@Override
		public Object getValueAt(final int row, final int column) {
			final CertificateEntry entry = entries.get(row);
			// Any column other than -1 gives the description, since there is only one visible
			// column.
			return column == -1 ? entry : describe(entry.getCertificate());
		}
	}

	/**
	 * The PEM import form: the certificate file, the private key file and the key's password, which
	 * is asked for only when the key is encrypted.
	 */
	static class ImportPemPanel extends SettingsPanel {
		private final JTextField certificateField = new JTextField(30);
		private final JTextField privateKeyField = new JTextField(30);
		private final JPasswordField passwordField = new JPasswordField(20);
		/**
		 * Assigned only by a preSave that succeeds; importPem reads it after the dialog closes and
		 * ignores it while null.
		 */
		CertificateEntry entry;

		ImportPemPanel() {
			super("Import PEM Certificate");
			final JPanel form = new JPanel(FormUtils.createFormLayout("ins 0"));
			form.add(new JLabel("Certificate file:"));
			form.add(certificateField, "split 2");
			form.add(new JButton(new ChooseFileAction(certificateField)), "growx 0");
			form.add(new JLabel("Private key file:"));
			form.add(privateKeyField, "split 2");
			form.add(new JButton(new ChooseFileAction(privateKeyField)), "growx 0");
			form.add(new EnableAwareJLabel("Private key password:", passwordField));
			form.add(passwordField, "growx 0");
			form.add(FormUtils.createHelpLabel("The private key may also be in the certificate file."), "skip");
			add(form);
			// Starts disabled; checkPrivateKey enables it when the key file holds an encrypted
			// key.
			passwordField.setEnabled(false);
			// Both fields are watched because an empty key field makes the certificate file serve
			// as the key file.
			privateKeyField.getDocument().addDocumentListener(new PrivateKeyFieldListener(this));
			certificateField.getDocument().addDocumentListener(new PrivateKeyFieldListener(this));
		}

		private File keyFile() {
			final String key = privateKeyField.getText().trim();
			// An empty key path falls back to the certificate path, so a single PEM file holding
			// both certificate and key works; with both fields empty, isFile fails and callers
			// treat the key file as missing.
			return new File(key.length() > 0 ? key : certificateField.getText().trim());
		}

		/**
		 * Asks for the password only when the private key file holds an encrypted key.
		 */
		void checkPrivateKey() {
			boolean encrypted = false;
			final File file = keyFile();
			if (file.isFile()) {
				try (PEMParser parser = new PEMParser(new FileReader(file))) {
					// Every PEM object in the file is read, so an encrypted key anywhere in it,
					// for instance after a certificate, enables the password field.
					for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
						if (o instanceof PEMEncryptedKeyPair || o instanceof PKCS8EncryptedPrivateKeyInfo) {
							encrypted = true;
						}
					}
				} catch (IOException e) {
					// A file that cannot be read is only logged; anything found before the failure
					// still decides the field.
					LOG.log(Level.FINE, "Cannot read " + file, e);
				}
			}
			// Runs on every call, so the field is disabled again once the path stops pointing at
			// an encrypted key.
			passwordField.setEnabled(encrypted);
		}

		@Override
		public boolean preSave() throws SettingsException {
			// Each failure below is thrown as a SettingsException naming the field, and entry is
			// not assigned by this call.
			final File certificateFile = new File(certificateField.getText().trim());
			if (!certificateFile.isFile()) {
				throw new SettingsException("Certificate file", "Please choose the certificate file.");
			}
			final Certificate[] chain;
			try (InputStream in = new FileInputStream(certificateFile)) {
				// The factory reads every certificate in the file into the chain.
				chain = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new Certificate[0]);
			} catch (GeneralSecurityException | IOException e) {
				throw new SettingsException("Certificate file", "The certificate could not be read: " + e.getMessage());
			}
			if (chain.length == 0) {
				throw new SettingsException("Certificate file", "The file does not contain a certificate.");
			}

			final PrivateKey key = readPrivateKey(keyFile(), passwordField.getPassword());
			// The first certificate read becomes the entry's own certificate, and the full array
			// is kept as its chain.
			entry = new CertificateEntry(null, chain[0], key, chain);
			return super.preSave();
		}

		private PrivateKey readPrivateKey(final File file, final char[] password) throws SettingsException {
			if (!file.isFile()) {
				throw new SettingsException("Private key file", "Please choose the private key file.");
			}
			// The converter turns BouncyCastle's parsed PEM objects into JCA private keys.
			final JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			try (PEMParser parser = new PEMParser(new FileReader(file))) {
				// The first key object found is used, wherever it sits; certificates and other
				// objects are skipped. Four forms are handled: a traditional key pair, an
				// encrypted key pair, unencrypted PKCS#8 and encrypted PKCS#8.
				for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
					if (o instanceof PEMKeyPair) {
						return converter.getKeyPair((PEMKeyPair) o).getPrivate();
					} else if (o instanceof PEMEncryptedKeyPair) {
						// Decrypts with the password as typed; decryption errors caught below are
						// reported with the "could not be read" message.
						return converter.getKeyPair(((PEMEncryptedKeyPair) o).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password))).getPrivate();
					} else if (o instanceof PrivateKeyInfo) {
						return converter.getPrivateKey((PrivateKeyInfo) o);
					} else if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
						return converter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(
								new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password)));
					}
				}
			} catch (IOException | OperatorCreationException | PKCSException e) {
				throw new SettingsException("Private key file", "The private key could not be read: " + e.getMessage());
			}
			// Reached when the file parses but holds none of the four key forms, such as a file
			// with only certificates.
			throw new SettingsException("Private key file", "The file does not contain a private key.");
		}

		@Override
		public boolean save() {
			// Nothing is written on save; the result is in entry, which preSave has already
			// assigned.
			return true;
		}
	}

	/**
	 * Puts the path of a chosen file into a text field.
	 */
	static class ChooseFileAction extends AbstractAction {
		private final JTextField field;

		ChooseFileAction(final JTextField field) {
			super("Choose…");
			this.field = field;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Each click builds a new chooser whose preselected PEM filter also accepts crt, cer
			// and key files.
			final JFileChooser chooser = FileChooserFactory.createFileChooser();
			final CompositeFileFilter filter = new CompositeFileFilter("pem", "PEM Files");
			filter.addExtension("crt");
			filter.addExtension("cer");
			filter.addExtension("key");
			chooser.addChoosableFileFilter(filter);
			chooser.setFileFilter(filter);
			// The chooser is parented on the text field, and a cancelled choice leaves the field
			// as it was.
			if (chooser.showOpenDialog(field) == JFileChooser.APPROVE_OPTION) {
				field.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		}
	}
}
