/*
 * Dialog that hosts one or more settings panels, either directly or as tabs. It always has Cancel,
 * OK and Apply buttons, with Apply hidden unless enabled. Help and Import/Export buttons are added
 * when any panel offers them. OK and Apply run a two-pass save over every panel. Escape, and on
 * macOS the menu-shortcut W key, close the dialog without saving. An int state moves from pending
 * to saved or closed under stateMutex, so showAndWait can block a caller until the user finishes.
 * Change listeners are notified after each successful save.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.lib.CompositeFileFilter;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.util.XmlUtils;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import net.miginfocom.swing.MigLayout;

public class SettingsDialog extends PackAwareJDialog {

	private static final Logger LOG = Logger.getLogger("com.xk72.charles.gui.settings.SettingsDialog");

	/**
	 * These values are returned by showAndWait and getState. The field starts at 0, which matches
	 * none of them until showAndWait sets pending.
	 */
	public static final int STATE_PENDING = 1;
	public static final int STATE_SAVED = 2;
	public static final int STATE_CLOSED = 3;

	/**
	 * getState reads this without the lock. Every write goes through setState under stateMutex.
	 */
	private int state;
	private final SettingsPanel[] panels;
	/**
	 * When true, a successful save also persists the whole application configuration through
	 * CharlesContext.
	 */
	private boolean saveConfig = true;
	private boolean showApply;
	private JTabbedPane tabPane;
	/**
	 * Created on the first addChangeListener call. Null means no listener has ever been added.
	 */
	private EventListenerList listeners;
	/**
	 * Monitor for the state field: setState notifies on it and showAndWait waits on it.
	 */
	private final Object stateMutex = new Object();
	private String okLabel = "OK";
	private String cancelLabel = "Cancel";
	private JButton okButton;
	private JButton cancelButton;
	private JButton applyButton;

	public SettingsDialog(final Frame owner, final SettingsPanel tab) {
		this(owner, tab.getTitle(), tab);
	}

	public SettingsDialog(final Frame owner, final String title, final SettingsPanel tab) {
		this(owner, title, new SettingsPanel[]{tab});
	}

	public SettingsDialog(final Dialog owner, final SettingsPanel tab) {
		this(owner, tab.getTitle(), tab);
	}

	public SettingsDialog(final Dialog owner, final String title, final SettingsPanel tab) {
		this(owner, title, new SettingsPanel[]{tab});
	}

	public SettingsDialog(final Dialog owner, final String title, final SettingsPanel[] panels) {
		super(owner, title);
		this.panels = panels;
		// The custom policy makes initial focus land on a button, combo box, toggle button or text
		// component when one exists.
		setFocusTraversalPolicy(new MyFocusTraversalPolicy());
		buildLayout();
	}

	public SettingsDialog(final Frame owner, final String title, final SettingsPanel[] panels) {
		super(owner, title);
		this.panels = panels;
		setFocusTraversalPolicy(new MyFocusTraversalPolicy());
		buildLayout();
	}

	public SettingsDialog(final Window owner, final String title, final SettingsPanel[] panels) {
		super(owner, title);
		this.panels = panels;
		setFocusTraversalPolicy(new MyFocusTraversalPolicy());
		buildLayout();
	}

	/**
	 * Panels are initialised and packed only on a hidden-to-shown transition, so repeated
	 * setVisible(true) calls do not run init again.
	 */
	public void setVisible(boolean visible) {
		if (visible && !isVisible()) {
			initPanels();
			setLocationRelativeTo(getOwner());
		}
		super.setVisible(visible);
	}

	@Override
	protected void packed() {
		setLocationRelativeTo(getOwner());
	}

	public String getOkLabel() {
		return okLabel;
	}

	/**
	 * buildLayout runs in every constructor, so okButton exists here, and the field and button
	 * text stay in step.
	 */
	public void setOkLabel(String okLabel) {
		this.okLabel = okLabel;
		okButton.setText(okLabel);
	}

	public String getCancelLabel() {
		return cancelLabel;
	}

	public void setCancelLabel(String cancelLabel) {
		this.cancelLabel = cancelLabel;
		cancelButton.setText(cancelLabel);
	}

	/**
	 * Blocks the calling thread until the dialog is saved or closed: the state is STATE_PENDING
	 * while it is shown. Interruption ends the wait and returns the current state.
	 */
	public int showAndWait() {
		// For a modal dialog, setVisible returns only after the dialog closes, so the state is
		// already saved or closed and the loop below never waits.
		setState(STATE_PENDING);
		setVisible(true);
		synchronized (stateMutex) {
			// Block until the state changes or the thread is interrupted
			while (getState() == STATE_PENDING) {
				try {
					// The loop re-checks the state after each wakeup, so a notify that leaves the
					// state pending resumes waiting. An interrupt can return STATE_PENDING.
					stateMutex.wait();
				}
				catch (InterruptedException e) {
					break;
				}
			}
			return getState();
		}
	}

	public int getState() {
		return state;
	}

	private void setState(int state) {
		synchronized (stateMutex) {
			// Only a real change notifies, so repeating the same state wakes no waiter.
			if (this.state != state) {
				this.state = state;
				stateMutex.notifyAll();
			}
		}
	}

	public synchronized void addChangeListener(ChangeListener listener) {
		if (listeners == null)
			listeners = new EventListenerList();
		listeners.add(ChangeListener.class, listener);
	}

	public synchronized void removeChangeListener(ChangeListener listener) {
		if (listeners != null)
			listeners.remove(ChangeListener.class, listener);
	}

	/**
	 * Each panel's init runs before pack, so components added during init are included in the
	 * packed size.
	 */
	private void initPanels() {
		for (SettingsPanel panel : panels)
			panel.init();
		pack();
	}

	private void buildLayout() {
		getContentPane().setLayout(FormUtils.createContentLayout());
		// Null or empty panel arrays are rejected, so every constructor fails for them after the
		// content layout is set.
		if (panels == null || panels.length == 0) {
			throw new IllegalArgumentException("SettingsDialog must have at least one panel");
		}
		else {
			// A single panel is added without tabs or insets, and tabPane stays null.
			// getSelectedPanel and addHelpButton branch on that.
			if (panels.length == 1) {
				final JPanel panel = new JPanel(new MigLayout("wrap, fill, ins 0"));
				UIUtils.enableLcdText(panel);
				panel.add(panels[0], "push, grow");
				getContentPane().add(panel, "push, grow");
			}
			else {
				tabPane = new JTabbedPane();
				UIUtils.enableLcdText(tabPane);
				UIUtils.installContainerListener(tabPane);
				for (SettingsPanel tab : panels) {
					// Each tab wraps its panel in a container with MigLayout's default insets.
					JPanel panel = new JPanel(new MigLayout("wrap, fill"));
					panel.add(tab, "push, grow");
					tabPane.add(tab.getTitle(), panel);
				}
				getContentPane().add(tabPane, "push, grow");
			}

			JPanel p = new JPanel(new MigLayout("fillx,ins 0", "[]", "[]"));
			UIUtils.enableLcdText(p);

			JButton button = new JButton(cancelLabel);
			cancelButton = button;
			button.setRequestFocusEnabled(true);
			button.addActionListener(new DialogActionListener(this));
			p.add(button, "tag cancel,split");

			// Always built, shown while showApply is set, so setShowApply works after construction.
			button = new JButton("Apply");
			applyButton = button;
			button.setRequestFocusEnabled(true);
			button.addActionListener(new SaveDialogListener(this));
			button.setVisible(showApply);
			p.add(button, "tag apply, hidemode 3");

			button = new JButton(okLabel);
			okButton = button;
			button.setRequestFocusEnabled(true);
			// OK is the root pane's default button, so Enter in a field that doesn't consume it
			// triggers save-and-close.
			getRootPane().setDefaultButton(button);
			button.addActionListener(new SaveAndCloseListener(this));
			p.add(button, "tag ok");

			boolean hasHelp = false;
			boolean hasImportExport = false;
			for (final SettingsPanel tab : panels) {
				// A panel counts as having help only when its help text is non-null and non-empty.
				if (tab.getHelp() != null && tab.getHelp().length() > 0)
					hasHelp = true;
				if (tab instanceof ImportExportPanel)
					hasImportExport = true;
			}

			if (hasHelp)
				addHelpButton(p);

			if (hasImportExport)
				p.add(createImportExportPanel(), "hidemode 2");

			getContentPane().add(p, "gaptop u");

			// Both key bindings run closeDialog, so the state becomes closed unless a save already
			// marked it saved.
			if (MacOSManager.isMacOSAvailable())
				getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "close");
			getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
			getRootPane().getActionMap().put("close", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					closeDialog();
				}
			});
			getRootPane().setFocusable(true);
		}
		setResizable(true);
	}

	private void addHelpButton(JPanel p) {
		final JButton button = new JButton("Help");
		button.putClientProperty("Quaqua.Button.style", "help");
		button.putClientProperty("JButton.buttonType", "help");
		p.add(button, "tag help");
		button.addActionListener(new ShowHelpListener(this));
		// With one panel, the enabled state is fixed now. With tabs, a listener updates it as the
		// selected tab changes.
		if (panels.length == 1)
			button.setEnabled(panels[0].getHelp() != null);
		else
			tabPane.addChangeListener(new HelpButtonStateListener(this, button));
	}

	final SettingsPanel getSelectedPanel() {
		// Maps the selected tab index straight into the array, which works because tabs were added
		// in array order.
		return tabPane != null ? panels[tabPane.getSelectedIndex()] : panels[0];
	}

	private JPanel createImportExportPanel() {
		final JButton importButton = new JButton("Import");
		final JButton exportButton = new JButton("Export");
		importButton.addActionListener(new ImportAction(this));
		exportButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				final SettingsPanel panel = getSelectedPanel();
				if (panel instanceof ImportExportPanel) {
					final JFileChooser chooser = createExportFileChooser();
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					// The suggested file name is the panel title plus .xml.
					chooser.setSelectedFile(new File(panel.getTitle() + ".xml"));
					if (chooser.showSaveDialog(SettingsDialog.this) == JFileChooser.APPROVE_OPTION) {
						File file = chooser.getSelectedFile();
						// The check is case-sensitive. For example, 'proxy' becomes 'proxy.xml' in
						// the same directory, while 'proxy.XML' becomes 'proxy.XML.xml'.
						if (!file.getName().endsWith(".xml"))
							file = new File(file.getParentFile(), file.getName() + ".xml");
						writeConfigFile(((ImportExportPanel) panel).getExportConfiguration(), file);
					}
				}
			}
		});
		final JPanel panel = new EnableAwareJPanel(new MigLayout("fill,ins 0", "[center]"));
		panel.add(importButton, "split,wmin button");
		panel.add(exportButton, "wmin button");
		if (tabPane != null)
			tabPane.addChangeListener(new ImportExportVisibilityListener(this, panel));
		// Initial visibility follows the panel selected now. With tabs, the listener added above
		// updates it on each tab change.
		panel.setVisible(getSelectedPanel() instanceof ImportExportPanel);
		return panel;
	}

	final JFileChooser createExportFileChooser() {
		final JFileChooser chooser = FileChooserFactory.createFileChooser();
		final CompositeFileFilter ff = new CompositeFileFilter();
		ff.addExtension("xml");
		// The filter's description is built from the dialog title, for example 'Proxy Settings XML
		// Files'.
		ff.setDescription(getTitle() + " XML Files");
		chooser.addChoosableFileFilter(ff);
		return chooser;
	}

	/**
	 * Any read failure is logged and turned into null, which ImportAction reports as an unreadable
	 * file.
	 */
	private Object readConfigFile(File file) {
		try {
			return XmlUtils.readFile(file);
		}
		catch (Exception e) {
			LOG.log(Level.WARNING, e.toString(), e);
			return null;
		}
	}

	/**
	 * Returns false after logging on any failure, including a failure to write the file.
	 */
	final boolean writeConfigFile(Configuration conf, File file) {
		try {
			XmlUtils.writeToFile(file, conf);
			return true;
		}
		catch (Exception e) {
			LOG.log(Level.WARNING, e.toString(), e);
			return false;
		}
	}

	/**
	 * Two passes: every panel's preSave must succeed before any panel's save runs, so one invalid
	 * field stops all saving. A SettingsException shows its field and message under that panel's
	 * title. Config is saved, the state set to saved, the dialog closed if asked, then listeners
	 * are notified.
	 */
	protected boolean save(final boolean close) {
		try {
			for (SettingsPanel panel : panels) {
				try {
					// A false from preSave aborts the whole save without any message from the
					// dialog.
					if (!panel.preSave())
						return false;
				}
				catch (SettingsException ex) {
					final String field = ex.getField();
					ExtendedJOptionPane.showMessage(SettingsDialog.this, (field != null ? field + ": " : "") + ex.getMessage(), panel.getTitle() + " Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}

			for (SettingsPanel panel : panels) {
				// A false here leaves the earlier panels already saved, with no config write and
				// the state unchanged.
				if (!panel.save()) return false;
			}

			if (saveConfig)
				CharlesContext.getInstance().saveConfig();
			// Set before closing, so a showAndWait caller woken by the close sees it saved.
			setState(STATE_SAVED);
			if (close)
				closeDialog();
			// Listeners run after the close, so with close set they see an already disposed
			// dialog.
			fireChangeEvent(new ChangeEvent(SettingsDialog.this));
			return true;
		}
		catch (RuntimeException e) {
			LOG.log(Level.WARNING, e.toString(), e);
			ExtendedJOptionPane.showMessage(SettingsDialog.this, e, "Charles Settings", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	private void fireChangeEvent(ChangeEvent e) {
		// getListeners returns a new array, so listeners added or removed during dispatch do not
		// change who receives this event.
		if (listeners != null) {
			Object[] ls = listeners.getListeners(ChangeListener.class);
			for (Object l : ls)
				((ChangeListener) l).stateChanged(e);
		}
	}

	/**
	 * Disposes first, then sets the closed state unless the dialog was saved, waking any
	 * showAndWait caller.
	 */
	final void closeDialog() {
		dispose();
		if (getState() != STATE_SAVED)
			setState(STATE_CLOSED);
	}

	public boolean isSaveConfig() {
		return saveConfig;
	}

	public void setSaveConfig(boolean saveConfig) {
		this.saveConfig = saveConfig;
	}

	public boolean isShowApply() {
		return showApply;
	}

	/**
	 * applyButton is built hidden in buildLayout, so toggling after construction just shows or
	 * hides it.
	 */
	public void setShowApply(boolean showApply) {
		this.showApply = showApply;
		applyButton.setVisible(showApply);
	}

	/**
	 * A modal settings dialog over another window, for editing one item.
	 */
	public static class SubSettingsDialog extends SettingsDialog {

		public SubSettingsDialog(final Component owner, final String title, final SettingsPanel panel) {
			// Resolves the owner: a Window is used as is, any other component is replaced by its
			// window ancestor, and null stays null, giving an ownerless dialog.
			super(owner instanceof Window ? (Window) owner : owner != null ? SwingUtilities.getWindowAncestor(owner) : null, title,
					new SettingsPanel[]{panel});
			// Modal, so showing this dialog blocks the caller until it closes.
			setModal(true);
		}
	}

	/**
	 * Reads a settings file into the selected panel; the settings apply when the dialog is saved.
	 */
	static class ImportAction implements ActionListener {
		final SettingsDialog dialog;

		ImportAction(final SettingsDialog dialog) {
			this.dialog = dialog;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void actionPerformed(final ActionEvent e) {
			final SettingsPanel panel = dialog.getSelectedPanel();
			if (panel instanceof ImportExportPanel) {
				final JFileChooser chooser = dialog.createExportFileChooser();
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
					final Object configuration = dialog.readConfigFile(chooser.getSelectedFile());
					// Anything that isn't a Configuration, including null from a failed read, gets
					// the could-not-be-read message.
					if (configuration instanceof Configuration) {
						// The generic cast is unchecked. A Configuration of the wrong type fails
						// inside the panel's setter as a ClassCastException and is reported as the
						// wrong kind of settings.
						try {
							((ImportExportPanel<Configuration>) panel).setImportedConfiguration((Configuration) configuration);
						}
						catch (ClassCastException ex) {
							LOG.log(Level.WARNING, ex.toString(), ex);
							ExtendedJOptionPane.showMessage(dialog, "The file does not contain " + panel.getTitle() + " settings.", "Import Failed", JOptionPane.ERROR_MESSAGE);
						}
					}
					else {
						ExtendedJOptionPane.showMessage(dialog, "The file could not be read as " + panel.getTitle() + " settings.", "Import Failed", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}
	}
}
