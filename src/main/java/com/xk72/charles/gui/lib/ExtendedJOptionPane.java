/*
 * Builds and shows modal option dialogs through one private show method that every public entry
 * point uses. A Throwable message is shown by its message text, or by toString when that text is
 * null. A PromptCallback adds a check box under the message and is told the box's state after the
 * dialog closes. The result is an option index, or the pane's own integer result when no custom
 * options are given, with CLOSED_OPTION for a dismissed dialog.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Option pane dialogs that wrap long messages, show exceptions by their message, and can offer a
 * "don't show again" check box whose state goes to a PromptCallback.
 */
public class ExtendedJOptionPane extends JOptionPane {

	/**
	 * The line length at which the pane's UI breaks long message strings.
	 */
	private static final int MAX_CHARACTERS_PER_LINE = 100;

	public ExtendedJOptionPane(Object message, int messageType, int optionType, Icon icon, Object[] options, Object initialValue) {
		super(message, messageType, optionType, icon, options, initialValue);
	}

	@Override
	public int getMaxCharactersPerLineCount() {
		return MAX_CHARACTERS_PER_LINE;
	}

	public static void showMessage(Component parent, Object message, String title, int messageType) {
		showMessage(parent, message, title, messageType, null);
	}

	public static void showMessage(Component parent, Object message, String title, int messageType, PromptCallback callback) {
		show(parent, message, title, DEFAULT_OPTION, messageType, null, null, null, callback);
	}

	public static int showConfirm(Component parent, Object message, String title, int optionType, int messageType) {
		return show(parent, message, title, optionType, messageType, null, null, null, null);
	}

	/**
	 * Returns the index of the chosen option, or CLOSED_OPTION.
	 */
	public static int showOptions(Component parent, Object message, String title, int optionType, int messageType, Icon icon,
			Object[] options, Object initialValue) {
		return showOptions(parent, message, title, optionType, messageType, icon, options, initialValue, null);
	}

	public static int showOptions(Component parent, Object message, String title, int optionType, int messageType, Icon icon,
			Object[] options, Object initialValue, PromptCallback callback) {
		return show(parent, message, title, optionType, messageType, icon, options, initialValue, callback);
	}

	private static int show(Component parent, Object message, String title, int optionType, int messageType, Icon icon,
			Object[] options, Object initialValue, PromptCallback callback) {
		Object content = message;
		if (message instanceof Throwable) {
			Throwable t = (Throwable) message;
			content = t.getMessage() != null ? t.getMessage() : t.toString();
		}

		JCheckBox dontShow = null;
		if (callback != null) {
			dontShow = new JCheckBox("Don't show this again");
			// An Object[] message makes the pane stack both parts, with the text above the check
			// box.
			content = new Object[] { content, dontShow };
		}

		ExtendedJOptionPane pane = new ExtendedJOptionPane(content, messageType, optionType, icon, options, initialValue);
		JDialog dialog = pane.createDialog(parent, title);
		// Gives focus to the initial option once the dialog exists.
		pane.selectInitialValue();
		// Blocks until the modal dialog is closed, so the pane's value is set by the time the next
		// lines run.
		dialog.setVisible(true);
		dialog.dispose();

		if (callback != null) {
			callback.onConfirmed(dontShow.isSelected());
		}

		Object selected = pane.getValue();
		if (selected == null) {
			return CLOSED_OPTION;
		}
		if (options == null) {
			// With the standard buttons the pane's value is an Integer such as YES_OPTION, and it
			// is returned as it is.
			return selected instanceof Integer ? (Integer) selected : CLOSED_OPTION;
		}
		// Custom options are matched with equals; for options {"Save", "Discard"}, choosing
		// Discard returns 1.
		for (int i = 0; i < options.length; i++) {
			if (options[i].equals(selected)) {
				return i;
			}
		}
		return CLOSED_OPTION;
	}
}
