/*
 * Settings page for choosing a custom root certificate or falling back to the generated one. The
 * pending choice lives in rootCertificate: the two import actions and the Remove button change it
 * through setRootCertificate, and the label and button follow it. Nothing is written until save.
 * save compares the choice with the configured certificate by reference and, if they differ,
 * deletes the old certificate's file and store entry before storing the new choice.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.charles.ssl.SSLCertificateStore;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class RootSSLCertificateSettingsPanel extends SettingsPanel {

	private static final String autoCertificateLabel = "Using automatically generated root certificate";

	private final JLabel certificateName;
	private final JButton removeButton;
	/**
	 * Null means the generated root certificate is in use.
	 */
	private CertificateConfiguration rootCertificate;

	public RootSSLCertificateSettingsPanel() {
		super(CharlesContext.getInstance().getBundle().getString("settings.serverSSLCertificates.name"));

		setHelp(ctx.getBundle().getString("settings.serverSSLCertificates.help"));

		final SSLCertificateStore serverStore = ctx.getSSLManager().getCertificateStore();

		final JPanel certsPanel = new JPanel(new MigLayout("wrap, ins 0, fillx", "[fill]"));
		certsPanel.add(FormUtils.createBlurb(ctx.getBundle().getString("settings.serverSSLCertificates.blurb")));

		// With "hidemode 2" a hidden component takes no space, so the hidden Remove button leaves
		// no gap.
		final JPanel rootPanel = new EnableAwareJPanel(new MigLayout("wrap,fill,ins 0,hidemode 2", "[fill,grow][][][]"));
		certsPanel.add(rootPanel);

		// "wmin 10" lets the name label shrink, so a long certificate name does not push the
		// buttons out of view.
		rootPanel.add(certificateName = new JLabel(), "wmin 10");
		rootPanel.add(new JButton(new ImportAction(this, serverStore)));

		rootPanel.add(new JButton(new RetryAction(this, serverStore)));

		rootPanel.add(removeButton = new JButton(new AbstractAction("Remove") {
			public void actionPerformed(ActionEvent e) {
				// Only clears the pending choice; the stored certificate is removed later, in
				// save.
				setRootCertificate(null);
			}
		}));

		add(ImportCertificateHelper.createImportPanel(serverStore, certsPanel), "grow,push");

		final ProxyConfiguration pc = ctx.getConfiguration().getProxyConfiguration();
		setRootCertificate(pc.getSSLRootCertificate());

		// The listener receives the proxy configuration so that it can act when the panel's
		// visibility changes.
		certsPanel.addComponentListener(new RootSSLCertificateVisibilityAdapter(this, pc));
	}

	/**
	 * Keeps the label and Remove button in step with the choice; null shows the
	 * generated-certificate text and hides Remove.
	 */
	void setRootCertificate(CertificateConfiguration rootCertificate) {
		this.rootCertificate = rootCertificate;
		if (this.rootCertificate != null) {
			certificateName.setText(this.rootCertificate.getName());
			removeButton.setVisible(true);
		} else {
			certificateName.setText(autoCertificateLabel);
			removeButton.setVisible(false);
		}
	}

	public boolean save() {
		final ProxyConfiguration pc = ctx.getConfiguration().getProxyConfiguration();
		@SuppressWarnings("deprecation")
		final CertificateConfiguration old = pc.getSSLRootCertificate();
		// A reference comparison, so a different object that holds the same certificate still
		// counts as a change and triggers the cleanup below.
		if (rootCertificate != old) {
			if (old != null) {

				// The old certificate may have a file alias, a store alias, both or neither; each
				// is removed only if present.
				if (old.getFileAlias() != null) {
					ctx.getFileStore().delete(old.getFileAlias());
				}

				if (old.getStoreAlias() != null) {
					try {
						// A failed store removal is ignored, so the new choice is still saved and
						// save returns true.
						ctx.getSSLManager().getCertificateStore().removeEntry(old.getStoreAlias());
					} catch (GeneralSecurityException | IOException e) {
						// Ignored.
					}
				}
			}
			pc.setSSLRootCertificate(rootCertificate);
		}
		return true;
	}

	/**
	 * Imports the root certificate and its key from PEM files into the secure store.
	 */
	static class ImportAction extends AbstractAction {
		final RootSSLCertificateSettingsPanel panel;
		final SSLCertificateStore certStore;

		ImportAction(RootSSLCertificateSettingsPanel panel, SSLCertificateStore certStore) {
			super("Import PEM");
			this.panel = panel;
			this.certStore = certStore;
		}

		public void actionPerformed(ActionEvent e) {
			// The listener is given this action, and through it the panel and the store, to handle
			// the imported result.
			ImportCertificateHelper.importPem(panel, new RootCertificateImportListener(this));
		}
	}

	/**
	 * Imports the root certificate and its key from a PKCS#12 file into the secure store.
	 */
	static class RetryAction extends AbstractAction {
		final RootSSLCertificateSettingsPanel panel;
		final SSLCertificateStore certStore;

		RetryAction(RootSSLCertificateSettingsPanel panel, SSLCertificateStore certStore) {
			super("Import P12");
			this.panel = panel;
			this.certStore = certStore;
		}

		public void actionPerformed(ActionEvent e) {
			// Same flow as the PEM import, but with a P12 import and its own listener.
			ImportCertificateHelper.importP12(panel, new RootCertificateRetryImportListener(this));
		}
	}

}
