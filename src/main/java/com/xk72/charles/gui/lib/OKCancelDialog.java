package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A dialog showing a message (text and components, as for JOptionPane) with OK and Cancel; OK
 * tells the listener. T is the type of value the dialog collects, Void when the listener reads the
 * components itself.
 */
public class OKCancelDialog<T> extends JDialog {

	public OKCancelDialog(Component owner, String title, boolean modal, Object[] message, final ActionListener okListener) {
		// The owner becomes its enclosing Frame. A null owner, or one inside another kind of
		// window, gives an ownerless dialog.
		super(ownerFrame(owner), title, modal);
		final JOptionPane pane = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, evt -> {
			// Ignores changes while hidden and the reset to the uninitialised value, so each close
			// is handled once.
			if (!isVisible() || evt.getNewValue() == JOptionPane.UNINITIALIZED_VALUE) {
				return;
			}
			// The dialog is gone before the listener runs.
			dispose();
			// The value is an Integer object, hence equals. Cancel never reaches the listener.
			if (Integer.valueOf(JOptionPane.OK_OPTION).equals(evt.getNewValue())) {
				okListener.actionPerformed(new ActionEvent(OKCancelDialog.this, ActionEvent.ACTION_PERFORMED, "OK"));
			}
		});
		setContentPane(pane);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLocationRelativeTo(owner);
	}

	private static Frame ownerFrame(Component owner) {
		Window window = owner != null ? SwingUtilities.getWindowAncestor(owner) : null;
		return window instanceof Frame ? (Frame) window : null;
	}
}
