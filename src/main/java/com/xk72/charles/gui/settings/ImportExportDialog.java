/*
 * Builds a resizable dialog with Import and Export tabs that move configuration options between
 * the live configuration and XML files. Each tab holds a MultiSelectListPanel of option checkboxes
 * tied to one SelectAllCheckBox. Export builds an export object from the current configuration
 * using the ticked options and writes it to a chosen file. Import runs in two steps: Choose File
 * reads a file into pendingImport and enables the options it contains, then Import applies the
 * ticked ones to the configuration and saves it. The dialog closes on Escape, on a successful
 * export or on a successful import save.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;
import com.xk72.charles.config.ConfigurationImportExport.Option;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.lib.CompositeFileFilter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class ImportExportDialog extends PackAwareJDialog {
	private static final Logger LOG = Logger.getLogger(ImportExportDialog.class.getCanonicalName());

	private final JTabbedPane tabPane = new JTabbedPane();

	/**
	 * The shared context is looked up once; the export builder and the import action both read its
	 * configuration, and save persists it.
	 */
	final CharlesContext ctx = CharlesContext.getInstance();

	public ImportExportDialog(final Dialog owner, final String title) {
		super(owner, title);
		buildLayout();
		// Centering comes after buildLayout because the pack call there sets the size used for
		// centering.
		setLocationRelativeTo(getOwner());
	}

	public ImportExportDialog(final Frame owner, final String title) {
		super(owner, title);
		buildLayout();
		setLocationRelativeTo(getOwner());
	}

	private void buildLayout() {
		getContentPane().setLayout(FormUtils.createDialogLayout());

		UIUtils.installContainerListener((Container) tabPane);

		tabPane.add("Import", createImportPanel());
		tabPane.add("Export", createExportPanel());
		getContentPane().add(tabPane, "push, grow");

		// Escape anywhere inside the dialog runs the same close() the buttons use, so it dismisses
		// without importing or exporting.
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});

		getRootPane().setFocusable(true);
		setResizable(true);
		// Packing happens last, after both tabs are added, so the dialog is sized to fit their
		// content.
		pack();
	}

	private JPanel createExportPanel() {
		final JPanel panel = new JPanel(FormUtils.getButtonPanelLayout());

		final MultiSelectListPanel listPanel = new MultiSelectListPanel("export");
		panel.add(listPanel, "push");

		// The export list gets every option, so every checkbox starts enabled and ticked and the
		// tab works without first choosing a file.
		final List<Option<?>> options = new ArrayList<Option<?>>();
		for (final Option<?> option : ConfigurationImportExport.getInstance().getAllOptions())
			options.add(option);
		listPanel.setOptions(options);

		final JButton button = new JButton("Export");
		button.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// The export is built from the options ticked at the moment of the click, before
				// the save dialog opens; cancelling the chooser just discards it.
				final CharlesExport charlesExport = createExport();
				final JFileChooser fileChooser = createFileChooser();
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fileChooser.setSelectedFile(new File(getDefaultFileName() + ".xml"));
				if (fileChooser.showSaveDialog(ImportExportDialog.this) == JFileChooser.APPROVE_OPTION) {
					File exportFile = fileChooser.getSelectedFile();
					// A name without the suffix gets ".xml" added in the same folder, so "proxy"
					// becomes "proxy.xml".
					if (!exportFile.getName().endsWith(".xml"))
						exportFile = new File(exportFile.getParentFile(), exportFile.getName() + ".xml");
					// The dialog stays open when exportToFile returns false, so the user can try
					// another file.
					if (ConfigurationImportExport.exportToFile(charlesExport, exportFile))
						close();
				}
			}

			// With exactly one ticked option its display name becomes the file name; with none or
			// several the fixed name is used.
			private String getDefaultFileName() {
				final Collection<Option<?>> options = listPanel.getSelectedOptions();
				if (options.size() == 1)
					return options.iterator().next().getDisplayName();
				else
					return "Charles Settings";
			}

			private CharlesExport createExport() {
				final List<Option<?>> options = listPanel.getSelectedOptions();
				final CharlesExport charlesExport = new CharlesExport();
				// populateExport copies only the listed options from the live configuration into
				// the new, empty export.
				ConfigurationImportExport.populateExport(ctx.getConfiguration(), charlesExport, options);
				return charlesExport;
			}
		});
		panel.add(button, "tag apply");

		final JPanel wholePanel = new JPanel(new MigLayout("wrap, fill"));
		wholePanel.add(panel, "push, grow");

		return wholePanel;
	}

	/**
	 * Holds the export from the last file that was read successfully and stays null until then;
	 * the Import button is only enabled in the same step that assigns it.
	 */
	CharlesExport pendingImport;

	private JPanel createImportPanel() {
		final JPanel panel = new JPanel(FormUtils.getButtonPanelLayout());

		final MultiSelectListPanel listPanel = new MultiSelectListPanel("import");

		final JButton button = new JButton("Import");
		button.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Only options that are enabled and ticked are applied, and the dialog closes only
				// if saving the configuration succeeds.
				final List<Option<?>> options = listPanel.getSelectedOptions();
				ConfigurationImportExport.importOptions(pendingImport, ctx.getConfiguration(), options);
				if (save())
					close();
			}
		});
		// Stays disabled until a file has been read, so Import cannot run before pendingImport is
		// set.
		button.setEnabled(false);

		final JButton fileButton = new JButton("Choose File");
		fileButton.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final JFileChooser fileChooser = createFileChooser();
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				if (fileChooser.showOpenDialog(ImportExportDialog.this) == JFileChooser.APPROVE_OPTION) {
					final CharlesExport charlesExport = ConfigurationImportExport.getInstance().readExport(
							fileChooser.getSelectedFile());
					// When readExport returns null, the previous list, pendingImport and button
					// state are left unchanged.
					if (charlesExport != null) {
						pendingImport = charlesExport;
						// Only options present in the file end up enabled and ticked; all others
						// are greyed out and unticked.
						final List<Option<?>> options = ConfigurationImportExport.getInstance().getOptionsFor(charlesExport);
						listPanel.setOptions(options);
						button.setEnabled(true);
					}
				}
			}
		});
		panel.add(fileButton, "tag apply");
		panel.add(listPanel, "push");
		panel.add(button, "tag apply");

		final JPanel wholePanel = new JPanel(new MigLayout("wrap, fill"));
		wholePanel.add(panel, "push, grow");

		return wholePanel;
	}

	final JFileChooser createFileChooser() {
		final JFileChooser fileChooser = FileChooserFactory.createFileChooser();
		final CompositeFileFilter ff = new CompositeFileFilter();
		ff.addExtension("xml");
		// The filter description is built from the dialog title, so a title of "Settings" gives
		// "Settings XML Files".
		ff.setDescription(getTitle() + " XML Files");
		fileChooser.addChoosableFileFilter(ff);
		return fileChooser;
	}

	/**
	 * Returns false after logging and showing a RuntimeException from saveConfig, so the import
	 * action leaves the dialog open.
	 */
	protected boolean save() {
		try {
			ctx.saveConfig();
			return true;
		} catch (final RuntimeException cse) {
			LOG.log(Level.WARNING, cse.toString(), cse);
			ExtendedJOptionPane.showMessage(this, cse, "Charles Settings", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	final void close() {
		dispose();
	}

	/**
	 * Lists one checkbox per option, in the order getAllOptions returns them, under a select-all
	 * box; this panel is the only source of the option lists passed to export and import.
	 */
	static class MultiSelectListPanel extends EnableAwareJPanel {

		/**
		 * Starts ticked, so register ticks each child as it is added.
		 */
		final SelectAllCheckBox selectAll = new SelectAllCheckBox("Select all", true);

		public MultiSelectListPanel(final String action) {
			super(FormUtils.createLayout(null, null, true, true));

			add(FormUtils.createLabel("Select the settings to " + action + ":"));
			add(selectAll, "gapy u");

			// There are two growing column constraints, so the bare "wrap" flows the checkboxes
			// two per row.
			final JPanel optionsPanel = new JPanel(new MigLayout("wrap,fill,ins u", "[fill,grow][fill,grow]",
					"[fill,grow]r[fill,grow]"));
			optionsPanel.add(FormUtils.createSectionLabel("Proxy"), "wrap");

			// Section headings follow the 10th and 21st options
			int i = 0;
			for (final Option<?> option : ConfigurationImportExport.getInstance().getAllOptions()) {
				final OptionCheckBox cb = new OptionCheckBox(option);
				// Every box starts disabled; setOptions later enables the ones that are offered.
				cb.setEnabled(false);
				selectAll.register(cb);
				optionsPanel.add(cb, "gapx i");
				// The pre-increment makes i equal 10 right after the tenth option is added;
				// "newline u, wrap" puts each heading on a row of its own.
				switch (++i) {
				case 10:
					optionsPanel.add(FormUtils.createSectionLabel("Tools"), "newline u, wrap");
					break;
				case 21:
					optionsPanel.add(FormUtils.createSectionLabel("Preferences"), "newline u, wrap");
					break;
				}
			}

			add(new JScrollPane(optionsPanel), "push, height 256lp");

			// The panel stays disabled until setOptions receives a non-empty list.
			setEnabled(false);
		}

		/**
		 * Matching uses the list's contains. For example, a list of three options leaves exactly
		 * those three boxes enabled and ticked, and the select-all box ticked.
		 */
		public void setOptions(final List<Option<?>> options) {
			setEnabled(!options.isEmpty());

			selectAll.setSelected(true);
			for (final OptionCheckBox cb : selectAll.getChildren()) {
				if (options.contains(cb.getOption())) {
					cb.setEnabled(true);
					cb.setSelected(true);
				} else {
					cb.setEnabled(false);
					cb.setSelected(false);
				}
			}
		}

		/**
		 * A disabled box counts as unselected even when ticked, so options missing from an import
		 * file never reach importOptions; results follow registration order.
		 */
		public List<Option<?>> getSelectedOptions() {
			final List<Option<?>> options = new ArrayList<Option<?>>();
			for (final OptionCheckBox cb : selectAll.children) {
				if (cb.isEnabled() && cb.isSelected())
					options.add(cb.getOption());
			}
			return options;
		}

	}

	static class SelectAllCheckBox extends JCheckBox {

		/**
		 * The font and color fields keep the look from before dimming, so setClean can restore it.
		 */
		private boolean dirty = false;
		private Font font;
		private Color color;

		final List<OptionCheckBox> children = new ArrayList<OptionCheckBox>();

		public SelectAllCheckBox(final String text, final boolean selected) {
			super(text, selected);
			addItemListener(new SelectAllItemListener(this));
		}

		public List<OptionCheckBox> getChildren() {
			return children;
		}

		public void register(final OptionCheckBox cb) {
			children.add(cb);
			// A new child copies the select-all box's current state, then gets a listener that
			// reports later changes.
			cb.setSelected(isSelected());
			cb.addItemListener(new DirtyStateItemListener(this));
		}

		/**
		 * Returns true as soon as one child's state differs from the select-all box, e.g.
		 * select-all ticked with one child unticked; with no children it returns false.
		 */
		protected boolean isDirty() {
			boolean dirty = false;
			final boolean selected = isSelected();
			for (final OptionCheckBox cb : children)
				if (cb.isSelected() != selected) {
					dirty = true;
					break;
				}
			return dirty;
		}

		/**
		 * The guard saves the original font and color only once, so repeated calls never store an
		 * already-dimmed look; alpha is halved, e.g. 255 becomes 127.
		 */
		protected void setDirty() {
			if (!dirty) {
				dirty = true;
				font = getFont();
				setFont(font.deriveFont(Font.ITALIC));
				color = getForeground();
				setForeground(new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 2));
			}
		}

		/**
		 * Restores only when dirty, which is the only time font and color have been saved.
		 */
		protected void setClean() {
			if (dirty) {
				dirty = false;
				setFont(font);
				setForeground(color);
			}
		}

	}

	/**
	 * The checkbox for one importable or exportable option.
	 */
	static class OptionCheckBox extends JCheckBox {
		private final Option<?> option;

		OptionCheckBox(final Option<?> option) {
			super(option.getDisplayName());
			this.option = option;
		}

		public Option<?> getOption() {
			return option;
		}
	}

}
