/*
 * Settings page for the sequence view: auto scroll, a regex filter option and a maximum row count,
 * stored in the user-interface configuration. The constructor reads the current values and save
 * writes them back. The row limit is stored as 0 when the field is empty.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.FormUtils;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SequenceSettingsPanel extends SettingsPanel {

	private final JCheckBox autoScroll = new JCheckBox("Auto scroll");
	private final JCheckBox filterRegex = new JCheckBox("Filter uses regex");

	private final JTextField maxTransactions = new JTextField(5);

	public SequenceSettingsPanel() {
		super("Sequence");

		setLayout(FormUtils.createPanelLayout(300));

		final UserInterfaceConfiguration ui = ctx.getConfiguration().getUserInterfaceConfiguration();

		autoScroll.setSelected(ui.isAutoScroll());

		// A missing property reads as false, so the regex filter starts off.
		filterRegex.setSelected(ui.getBooleanProperty("sequence.filterRegex", false));

		final int maxTrans = ui.getIntProperty("sequence.maxTransactions", 0);
		// Only positive values are shown; a stored 0 or a negative value gives an empty field.
		maxTransactions.setText(maxTrans > 0 ? "" + maxTrans : "");

		// Disable the regex option when java.util.regex is unavailable
		try {
			// If the Pattern class cannot be loaded, the regex option is unticked and disabled,
			// and save then writes false.
			Class.forName("java.util.regex.Pattern");
		} catch (ClassNotFoundException e) {
			filterRegex.setEnabled(false);
			filterRegex.setSelected(false);
		}

		final JPanel panel = new JPanel(FormUtils.createFormLayout());

		// "skip" leaves the label column empty, so the checkbox lines up with the field column.
		panel.add(autoScroll, "span, skip");
		panel.add(filterRegex, "span, skip");

		panel.add(new JLabel("Max rows:"));
		panel.add(maxTransactions);

		add(panel);
	}

	public boolean save() {
		final UserInterfaceConfiguration ui = ctx.getConfiguration().getUserInterfaceConfiguration();

		ui.setAutoScroll(autoScroll.isSelected());

		ui.setBooleanProperty("sequence.filterRegex", filterRegex.isSelected());

		// Non-numeric text is ignored and the earlier value stays. A negative number is stored as
		// it is; for example, "-5" is saved and the next load shows an empty field.
		if (maxTransactions.getText().length() > 0) {
			try {
				ui.setIntProperty("sequence.maxTransactions", Integer.parseInt(maxTransactions.getText()));
			} catch (NumberFormatException e) {
				// Ignored.
			}
		} else {
			// An empty field writes 0, the same value that loads back as an empty field.
			ui.setIntProperty("sequence.maxTransactions", 0);
		}

		return true;
	}
}
