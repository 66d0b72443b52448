/*
 * Supplies the three recording settings pages: limits, include hosts and exclude hosts. Each page
 * fills its widgets from a RecordingConfiguration in setPanelConfiguration and writes them back in
 * getPanelConfiguration. The limits page also checks its fields in preSave and warns when a limit
 * is newly switched on. The include and exclude pages show sorted location patterns in a table and
 * replace the whole pattern list when writing back.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.net.LocationPatternComparator;
import com.xk72.util.ObjectUtils;

import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class RecordingSettingsPanel
{
    /**
     * All three pages are built when this object is created, with this object passed as their
     * owner.
     */
    final LimitsPanel             limitsPanel   = new LimitsPanel(this);
    final ExcludePanel            excludePanel  = new ExcludePanel(this);
    final IncludePanel            includePanel  = new IncludePanel(this);

    public SettingsPanel[] getPanels()
    {
        // The order here is limits, include, exclude, which differs from the order the fields are
        // declared in.
        return new SettingsPanel[] {
                limitsPanel,
                includePanel,
                excludePanel };
    }

    class LimitsPanel extends AbstractRecordingSettingsPanel
    {
        /**
         * Both keys are passed to alreadyWarned, so each limit warning is skipped once the
         * user-interface configuration reports it as shown.
         */
        private static final String TRANSACTION_LIMIT_KEY      = "recording.limit.transactions";
        private static final String MESSAGE_LIMIT_KEY          = "recording.limit.messages";
        final JCheckBox             cbLimit                    = new JCheckBox("Limit recording history");
        /**
         * Holds whether a transaction limit was already on when the configuration was loaded, so
         * the warning appears only when the user newly turns the limit on.
         */
        private boolean             initialLimit               = false;
        final JCheckBox             cbLimitMessages            = new JCheckBox(
                                                                       "Limit WebSocket transaction history");
        private boolean             initialLimitMessages       = false;
        /**
         * The size limit field has no checkbox and stays enabled at all times.
         */
        private final JTextField    fLimit                     = new JTextField(4);
        final JTextField            fMaxTransactions           = new JTextField(4);
        final JTextField            fMaxMessages               = new JTextField(4);
        final RecordingSettingsPanel owner;

        public LimitsPanel(final RecordingSettingsPanel owner)
        {
            super(owner, CharlesContext.getInstance().getBundle().getString("settings.recording.limits.name"));
            this.owner = owner;
            setHelp(CharlesContext.getInstance().getBundle().getString("settings.recording.limits.help"));
            cbLimit.addItemListener(new TransactionLimitToggleListener(this, owner));
            // At build time the field's enabled state is copied from the checkbox; the listener
            // added above handles later toggles.
            fMaxTransactions.setEnabled(cbLimit.isSelected());

            cbLimitMessages.addItemListener(new MessageLimitToggleListener(this, owner));
            fMaxMessages.setEnabled(cbLimitMessages.isSelected());

            // Two columns: a label and a growing field. The checkboxes use "span" so each takes a
            // full row.
            final JPanel panel = new JPanel(new MigLayout("wrap,fill,ins 0", "[label][fill,grow]"));
            panel.add(new JLabel("Recording size limit (MB):"));
            panel.add(fLimit);
            panel.add(cbLimit, "span,align left");
            panel.add(new EnableAwareJLabel("Max requests:", fMaxTransactions));
            panel.add(fMaxTransactions);
            panel.add(cbLimitMessages, "span,align left");
            panel.add(new EnableAwareJLabel("Max messages:", fMaxMessages));
            panel.add(fMaxMessages);
            add(panel, "pushy 0");
        }

        /**
         * Requests must be greater than 0, but WebSocket messages may be 0. For example, with the
         * request box ticked, "0" throws, while "500" passes. If the limit was off at load and not
         * yet warned about, "500" also shows the warning, and preSave still returns true.
         */
        public boolean preSave() throws SettingsException
        {
            if (cbLimit.isSelected())
            {
                // Empty text is rejected by its own check before any parsing is tried.
                if (fMaxTransactions.getText().length() <= 0)
                    throw new SettingsException("Max Requests", "Value must be greater than 0.");
                else if (prefToInt("Max Requests", fMaxTransactions.getText()) <= 0)
                    throw new SettingsException("Max Requests", "Value must be greater than 0.");
                else if (!initialLimit
                        && !ctx.getConfiguration().getUserInterfaceConfiguration()
                                .alreadyWarned(TRANSACTION_LIMIT_KEY))
                    ExtendedJOptionPane
                            .showMessage(
                                    this,
                                    "A recording limit means that old requests will automatically be cleared from the session when the limit is reached. "
                                            + "Please ensure that the limit is set high enough so that you do not unexpectedly lose data.",
                                    "Recording Limits",
                                    JOptionPane.INFORMATION_MESSAGE, new TransactionLimitWarningHandler(this));
            }

            // The size limit is parsed here only so that bad input is reported under this field
            // name; the result is dropped, and getPanelConfiguration stores the value.
            prefToInt("Recording Size Limit", fLimit.getText());

            if (cbLimitMessages.isSelected())
            {
                if (fMaxMessages.getText().length() <= 0)
                    throw new SettingsException("Max WebSocket Messages", "Value must be greater than or equal to 0.");
                else if (prefToInt("Max WebSocket Messages", fMaxMessages.getText()) < 0)
                    throw new SettingsException("Max WebSocket Messages", "Value must be greater than or equal to 0.");
                else if (!initialLimitMessages
                        && !ctx.getConfiguration().getUserInterfaceConfiguration()
                                .alreadyWarned(MESSAGE_LIMIT_KEY))
                    ExtendedJOptionPane
                            .showMessage(
                                    this,
                                    "A WebSocket transaction limit means that old WebSocket messages will automatically be cleared from the transaction when the limit is reached. "
                                            + "Please ensure that the limit is set high enough so that you do not unexpectedly lose data.",
                                    "Recording Limits", JOptionPane.INFORMATION_MESSAGE,
                                    new MessageLimitWarningHandler(this));
            }

            return true;
        }

        /**
         * Two encodings for "no limit": 0 for transactions and -1 for WebSocket messages. For
         * example, an unticked message box stores -1, while a ticked box with "0" stores a real
         * limit of 0.
         */
        protected void getPanelConfiguration(final RecordingConfiguration conf)
        {
            conf.setLimit(prefToIntSafe(fLimit.getText()));
            // An unticked box or an empty field stores 0 even if the field still holds text.
            if (cbLimit.isSelected() && fMaxTransactions.getText().length() > 0)
                conf.setMaxTransactions(prefToIntSafe(fMaxTransactions.getText()));
            else
                conf.setMaxTransactions(0);

            if (cbLimitMessages.isSelected() && fMaxMessages.getText().length() > 0)
            {
                conf.setMaxWebSocketMessages(prefToIntSafe(fMaxMessages.getText()));
            }
            else
            {
                conf.setMaxWebSocketMessages(-1);
            }
        }

        /**
         * Reverses the encodings in getPanelConfiguration. A message limit of 0 or more ticks its
         * box, a transaction limit above 0 ticks its box, and an off limit leaves its field empty.
         * For example, max transactions 0 gives an unticked box and an empty field.
         */
        protected void setPanelConfiguration(final RecordingConfiguration conf)
        {
            // Sets the initial flags used by preSave's warning checks; loading a configuration
            // resets them.
            initialLimitMessages = conf.getMaxWebSocketMessages() >= 0;
            cbLimitMessages.setSelected(initialLimitMessages);
            fMaxMessages.setText(initialLimitMessages ? String.valueOf(conf.getMaxWebSocketMessages())
                    : "");

            fLimit.setText(String.valueOf(conf.getLimit()));
            initialLimit = conf.getMaxTransactions() > 0;
            cbLimit.setSelected(initialLimit);
            fMaxTransactions.setText(initialLimit ? String.valueOf(conf.getMaxTransactions()) : "");
        }
    }

    class ExcludePanel extends AbstractRecordingSettingsPanel
    {
        private final LocationsTableHelper excludeTable;
        final RecordingSettingsPanel       owner;

        public ExcludePanel(final RecordingSettingsPanel owner)
        {
            super(owner, CharlesContext.getInstance().getBundle().getString("settings.recording.exclude.name"));
            this.owner = owner;
            setHelp(CharlesContext.getInstance().getBundle().getString("settings.recording.exclude.help"));
            excludeTable = new LocationsTableHelper();
            excludeTable.setDescription(ctx.getBundle().getString("settings.recording.exclude.blurb"));
            excludeTable.addTo(this);
        }

        protected void getPanelConfiguration(final RecordingConfiguration conf)
        {
            // Builds a new pattern configuration from the current table rows, replacing the ignore
            // list as a whole.
            final LocationPatternConfiguration pattern = new LocationPatternConfiguration(excludeTable
                    .getTableModel().getRows());
            conf.setIgnoreHosts(pattern);
        }

        protected void setPanelConfiguration(final RecordingConfiguration conf)
        {
            final LocationPatternConfiguration pattern = conf.getIgnoreHosts();
            List patterns =  ObjectUtils.cloneAll(pattern.getLocationPatterns());
            // Patterns are sorted with LocationPatternComparator before being shown, so the table
            // order may differ from the stored order.
            Collections.sort(patterns, new LocationPatternComparator());
            this.excludeTable.getTableModel().setRows(patterns);
        }
    }

    class IncludePanel extends AbstractRecordingSettingsPanel
    {
        private final LocationsTableHelper includeTable;
        final RecordingSettingsPanel       owner;

        public IncludePanel(final RecordingSettingsPanel owner)
        {
            super(owner, CharlesContext.getInstance().getBundle().getString("settings.recording.include.name"));
            this.owner = owner;
            setHelp(CharlesContext.getInstance().getBundle().getString("settings.recording.include.help"));
            includeTable = new LocationsTableHelper();
            includeTable.setDescription(ctx.getBundle().getString("settings.recording.include.blurb"));
            includeTable.addTo(this);
        }

        protected void getPanelConfiguration(final RecordingConfiguration conf)
        {
            final LocationPatternConfiguration pattern = new LocationPatternConfiguration(includeTable
                    .getTableModel().getRows());
            // Replaces the record-hosts list as a whole with the current table rows.
            conf.setRecordHosts(pattern);
        }

        protected void setPanelConfiguration(final RecordingConfiguration conf)
        {
            final LocationPatternConfiguration pattern = conf.getRecordHosts();
            List patterns =  ObjectUtils.cloneAll(pattern.getLocationPatterns());
            // Sorted for display in the same way as the exclude list.
            Collections.sort(patterns, new LocationPatternComparator());
            this.includeTable.getTableModel().setRows(patterns);
        }
    }
}
