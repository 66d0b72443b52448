/*
 * Base class for a titled settings page shown in SettingsDialog. Subclasses build their form, may
 * override init to run just before the dialog is packed, validate in preSave and commit in save.
 * The prefTo helpers turn text-field contents into numbers. On bad input they throw
 * SettingsException with the field name and a user message, which the dialog shows under the panel
 * title.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.FormUtils;

import java.awt.Frame;

import javax.swing.JPanel;

public abstract class SettingsPanel extends JPanel {

	/**
	 * Set from the application context singleton in the constructor and available to every
	 * subclass.
	 */
	protected CharlesContext ctx;
	private final String title;
	private String help;

	public SettingsPanel(String title) {
		this.title = title;
		ctx = CharlesContext.getInstance();
		setLayout(FormUtils.createPanelLayout());
	}

	protected void init() {
	}

	/**
	 * Shows this panel alone in an ownerless, untitled dialog and attaches an ExitOnCloseListener
	 * after showing it.
	 */
	protected final void test() {
		final SettingsDialog dialog = new SettingsDialog((Frame) null, "", SettingsPanel.this);
		dialog.setVisible(true);
		dialog.addWindowListener(new ExitOnCloseListener(this));
	}

	public boolean preSave() throws SettingsException {
		return true;
	}

	public abstract boolean save();

	protected int prefToInt(String field, String pref) throws SettingsException {
		return prefToInt(field, pref, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * Empty text becomes -1 and is reported as missing. A value outside the bounds names the
	 * bound, for example '150' with max 100 gives 'smaller than or equal to 100'. Text such as
	 * '1.5' or '12a' makes parseInt throw and gets the whole-number message.
	 */
	protected int prefToInt(String field, String pref, int min, int max) throws SettingsException {
		try {
			final int n = prefToIntSafe(pref);
			if (n == -1)
				throw new SettingsException(field, "Please enter a number.");
			if (n < min)
				throw new SettingsException(field, "Please enter a number larger than or equal to " + min);
			else if (n > max)
				throw new SettingsException(field, "Please enter a number smaller than or equal to " + max);
			return n;
		}
		catch (NumberFormatException ex) {
			throw new SettingsException(field, "Please enter a valid whole number.");
		}
	}

	protected double prefToDouble(String field, String pref) throws SettingsException {
		return prefToDouble(field, pref, false);
	}

	/**
	 * Empty text is reported as missing and unparseable text as invalid. No range check is
	 * applied.
	 */
	protected double prefToDouble(String field, String pref, boolean allowZero) throws SettingsException {
		try {
			double s = prefToDoubleSafe(pref);
			if (s == -1)
				throw new SettingsException(field, "Please enter a number.");
			return s;
		}
		catch (NumberFormatException ex) {
			throw new SettingsException(field, "Please enter a valid number.");
		}
	}

	/**
	 * Empty text returns -1 instead of throwing. Null text throws NullPointerException from
	 * length().
	 */
	protected int prefToIntSafe(String pref) {
		if (pref.length() > 0)
			return Integer.parseInt(pref);
		else
			return -1;
	}

	protected double prefToDoubleSafe(String pref) {
		if (pref.length() > 0)
			return Double.parseDouble(pref);
		else
			return -1;
	}

	public String getTitle() {
		return title;
	}

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

}
