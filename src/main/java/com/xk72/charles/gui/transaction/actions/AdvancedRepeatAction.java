/*
 * Configures and starts a repeat run of the selected requests from a modal settings dialog. The
 * action builds a RepeatJob from the nodes and opens MySettingsPanel on it. The panel fills its
 * fields from the static saved values. Its listeners show or hide the concurrency note and the
 * range fields while the user edits. In save the fields are parsed and validated, the saved values
 * are stored, and then the job is configured and started.
 */
package com.xk72.charles.gui.transaction.actions;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.repeat.RepeatJob;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AdvancedRepeatAction extends AbstractAction {
	/**
	 * The saved values are static, so every dialog opened in the same run starts from the last
	 * accepted settings, whichever requests it repeats.
	 */
	static int savedIterations = 10;
	static int savedConcurrency = 1;

	static int savedMinRequestDelay = 0;
	static int savedMaxRequestDelay = 0;
	static int savedMinRepeatDelay = 0;
	static int savedMaxRepeatDelay = 0;
	static boolean savedNewSession = true;

	final RepeatJob repeater;

	public AdvancedRepeatAction(ModelNode[] nodes) {
		super("Repeat Advanced…");
		// A null node array leaves repeater null, and actionPerformed then does nothing. The
		// single-node constructor always passes a non-null array.
		repeater = nodes == null ? null : new RepeatJob(nodes);
	}

	public AdvancedRepeatAction(ModelNode node) {
		this(new ModelNode[] { node });
	}

	public void actionPerformed(ActionEvent e) {
		if (repeater != null) {
			SettingsDialog settings = new SettingsDialog(CharlesFrame.getInstance(), "Advanced Repeat", new MySettingsPanel(this));
			settings.setModal(true);
			settings.setVisible(true);
		}
	}

	static class MySettingsPanel extends SettingsPanel {
		/**
		 * The concurrency note appears at this value or above. IterationsListener applies the same
		 * threshold of 10 as a literal while the field is edited.
		 */
		private static final int NOTE_THRESHOLD = 10;

		private final JTextField iterations = new JTextField();
		private final JTextField concurrency = new JTextField();

		private final JTextField minRequestDelay = new JTextField();
		final JTextField maxRequestDelay = new JTextField();
		private final JTextField minRepeatDelay = new JTextField();
		final JTextField maxRepeatDelay = new JTextField();

		private final JCheckBox newSession = new JCheckBox("Show results in new Session");

		/**
		 * Intra-request delays only make sense between several requests, so this flag controls
		 * whether that row is added and whether its values reach the job.
		 */
		private final boolean isMultipleRequests;
		final AdvancedRepeatAction owner;

		public MySettingsPanel(AdvancedRepeatAction owner) {
			super("Advanced Repeat");
			this.owner = owner;

			final int requestCount = owner.repeater.getTransactionCount();
			isMultipleRequests = requestCount > 1;

			iterations.setText("" + savedIterations);
			concurrency.setText("" + savedConcurrency);

			minRequestDelay.setText("" + savedMinRequestDelay);
			maxRequestDelay.setText("" + savedMaxRequestDelay);
			minRepeatDelay.setText("" + savedMinRepeatDelay);
			maxRepeatDelay.setText("" + savedMaxRepeatDelay);
			newSession.setSelected(savedNewSession);

			final JTextArea threadNote =
					FormUtils.createHelpLabel(
									"Charles will create a new connection for each concurrent iteration, "
													+ "so using a high Concurrency will cause a large number of simultaneous connections to be established.");
			threadNote.setVisible(savedConcurrency >= NOTE_THRESHOLD);

			concurrency.getDocument().addDocumentListener(new IterationsListener(this, owner, threadNote));

			JPanel panel = new JPanel(FormUtils.createFormLayout("hidemode 1"));
			panel.add(new JLabel("Repeat " + requestCount + (isMultipleRequests ? " requests." : " request.")), "span, left");
			panel.add(new JLabel("Iterations:"));
			panel.add(iterations);
			panel.add(new JLabel("Concurrency:"), "gap i");
			panel.add(concurrency);
			panel.add(threadNote, "skip");
			panel.add(newSession, "skip");
			FormUtils.finishForm(panel);

			JPanel delaysPanel = new JPanel(new MigLayout("hidemode 0,fill,ins 0", "[][fill,grow][][fill,grow]"));

			JLabel toLabel2 = new JLabel("to");
			JLabel toLabel1 = new JLabel("to");
			// With a single request, the intra-request fields are never added to the panel, and
			// save sends 0 to the job for both of them.
			if (isMultipleRequests) {
				delaysPanel.add(new JLabel("Intra-Request delay (ms):"), "gap i, label");
				delaysPanel.add(minRequestDelay);
				delaysPanel.add(toLabel2);
				delaysPanel.add(maxRequestDelay, "wrap");
			}

			delaysPanel.add(new JLabel("Repeat delay (ms):"), "gap i, label");
			delaysPanel.add(minRepeatDelay);
			delaysPanel.add(toLabel1);
			delaysPanel.add(maxRepeatDelay, "wrap");

			// Range mode starts on if any saved maximum is positive. For example, a saved maximum
			// repeat delay of 500 ticks the box and shows both "to" fields. The request maximum
			// counts only when there are several requests.
			boolean useRanges = savedMaxRepeatDelay > 0 || (isMultipleRequests && savedMaxRequestDelay > 0);
			JCheckBox showRange = new JCheckBox("Use ranges");
			showRange.setSelected(useRanges);
			toLabel2.setVisible(useRanges);
			maxRequestDelay.setVisible(useRanges);
			toLabel1.setVisible(useRanges);
			maxRepeatDelay.setVisible(useRanges);

			delaysPanel.add(showRange, "skip, span");
			// The listener toggles the visibility of the maximum fields. That matters in save,
			// because parseField reads a hidden field as 0, so turning ranges off sends 0 as each
			// maximum.
			showRange.addItemListener(new DelayVisibilityListener(this, owner, toLabel2, toLabel1));

			panel.add(delaysPanel, "span, left, grow, gaptop u");

			add(panel);
		}

		@Override
		public Dimension getPreferredSize() {
			// Widens the panel to at least 300 pixels so the short form is not too narrow. A
			// taller or wider preferred size is kept as is.
			Dimension preferredSize = super.getPreferredSize();
			if (preferredSize.width < 300)
				preferredSize.width = 300;
			return preferredSize;
		}

		@Override
		public boolean save() {
			try {
				// All six fields are parsed before anything is checked, so an invalid delay raises
				// the error dialog even when iterations and concurrency are fine.
				int iterationsValue = parseField(iterations);
				int concurrencyValue = parseField(concurrency);
				int requestDelayLowValue = parseField(minRequestDelay);
				int requestDelayHighValue = parseField(maxRequestDelay);
				int repeatDelayLowValue = parseField(minRepeatDelay);
				int repeatDelayHighValue = parseField(maxRepeatDelay);

				// Iterations and concurrency must each be at least 1. A zero value is rejected by
				// returning false, without a message. Empty fields also count as zero.
				if (iterationsValue <= 0 || concurrencyValue <= 0)
					return false;

				// The saved values are updated only after validation passes, so a rejected entry
				// leaves the defaults for the next dialog unchanged.
				savedIterations = iterationsValue;
				savedConcurrency = concurrencyValue;
				savedMinRequestDelay = requestDelayLowValue;
				savedMaxRequestDelay = requestDelayHighValue;
				savedMinRepeatDelay = repeatDelayLowValue;
				savedMaxRepeatDelay = repeatDelayHighValue;
				savedNewSession = newSession.isSelected();

				owner.repeater.setRepeatCount(iterationsValue);
				owner.repeater.setThreadCount(concurrencyValue);

				owner.repeater.setTransactionDelayMin(isMultipleRequests ? requestDelayLowValue : 0);
				owner.repeater.setTransactionDelayMax(isMultipleRequests ? requestDelayHighValue : 0);

				owner.repeater.setIterationDelayMin(repeatDelayLowValue);
				owner.repeater.setIterationDelayMax(repeatDelayHighValue);

				// The current session is attached only when the checkbox is on. Otherwise the job
				// keeps whatever session it had.
				if (newSession.isSelected())
					owner.repeater.setSession(CharlesContext.getInstance().getFileManager().getCurrentSession());

				// The job starts only after every delay and count setter above has run, so it runs
				// with the full configuration.
				owner.repeater.runAll();
				return true;
			} catch (NumberFormatException ex) {
				ExtendedJOptionPane.showMessage(this,
								"Invalid input: " + ex.getMessage(),
								(String) owner.getValue(Action.NAME),
								JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}

		/**
		 * Hidden, empty or null text yields 0. Non-numeric text makes Integer.parseInt throw
		 * NumberFormatException, and a negative number throws the same exception with its own
		 * message. For example, "-5" throws "Negative value: -5", and save shows that in the error
		 * dialog.
		 */
		private int parseField(JTextField field) {
			if (field.isVisible()) {
				String asString = field.getText();
				if (asString != null && !asString.isEmpty()) {
					int asInt = Integer.parseInt(asString);
					if (asInt < 0)
						throw new NumberFormatException("Negative value: " + asString);
					return asInt;
				}
			}
			return 0;
		}
	}
}
