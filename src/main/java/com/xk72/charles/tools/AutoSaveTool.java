/*
 * Periodically exports the proxy's recording session to a chosen folder and then clears it. update
 * schedules a java.util.Timer with an AutoSaveTask built on this tool, and the tool is active
 * exactly while that timer exists. autoSave picks an exporter from the configured class name,
 * falling back to SessionFileExporter, and skips a run when the target file already exists. The
 * nested configuration holds the settings, and the nested panel validates them and writes them
 * back.
 */
package com.xk72.charles.tools;

import com.renleto.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.export.CsvExporter;
import com.xk72.charles.export.HarExporter;
import com.xk72.charles.export.JsonSummaryExporter;
import com.xk72.charles.export.SessionExporter;
import com.xk72.charles.export.SessionFileExporter;
import com.xk72.charles.export.SessionJsonExporter;
import com.xk72.charles.export.TraceExporter;
import com.xk72.charles.export.XmlSessionExporter;
import com.xk72.charles.export.XmlSummaryExporter;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.model.Session;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.charles.tools.lib.SettingsPanelTool;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class AutoSaveTool extends SettingsPanelTool {

    /**
     * The period is multiplied in long arithmetic, so large periods do not overflow int.
     */
    private static final long MILLIS_PER_MINUTE = 1000 * 60;

    private Timer timer;
    private boolean initialised;

    public AutoSaveTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.AutoSave.name"));
    }

    @Override
    public KeyStroke getAccelerator() {
        // Menu shortcut key plus Shift plus A.
        return KeyStroke.getKeyStroke(KeyEvent.VK_A,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK);
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new AutoSaveTool.MySettingsPanel(this, getName());
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public boolean isSupportsActivate() {
        return true;
    }

    @Override
    public boolean isActivatable() {
        return true;
    }

    @Override
    public void activate(boolean activate) {
        EnabledToolConfiguration etc = (EnabledToolConfiguration) getConfiguration();
        // Enabling or disabling runs update and saves only when the flag really changes.
        if (etc.isToolEnabled() != activate) {
            etc.setToolEnabled(activate);
            update();
            context.saveConfig();
        }
    }

    @Override
    public boolean isActive() {
        // The timer, not the enabled flag, tells whether saves are scheduled.
        return timer != null;
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return AutoSaveTool.AutoSaveConfiguration.class;
    }

    private Date nextSaveTime(AutoSaveTool.AutoSaveConfiguration asc) {
        if (asc.isStartOnMultiple()) {
            // align to the next whole multiple of the save period in minutes
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Minutes past the hour, modulo the period. Example at 10:37:42 with a 15 minute
            // period: seconds are cleared to 10:37:00, 37 % 15 = 7, 8 minutes are added, and the
            // first save is at 10:45:00. At 10:45:20 the remainder is 0 and the next save is
            // 11:00:00.
            int mod = cal.get(Calendar.MINUTE) % asc.getSavePeriod();
            cal.add(Calendar.MINUTE, asc.getSavePeriod() - mod);
            return cal.getTime();
        } else {
            // Otherwise the first save is one full period from now: 30 minutes gives 1,800,000 ms.
            return new Date(System.currentTimeMillis() + asc.getSavePeriod() * MILLIS_PER_MINUTE);
        }
    }

    final void autoSave() {
        Session session = CharlesContext.getInstance().getProxyManager().getRecordingSession();
        // Without a recording session there is nothing to save, and the run is skipped.
        if (session == null) {
            return;
        }

        AutoSaveTool.AutoSaveConfiguration asc = (AutoSaveTool.AutoSaveConfiguration) getConfiguration();
        File f = new File(asc.getSavePath());

        // A missing folder turns the tool off instead of failing on every run.
        if (!f.exists()) {
            context.error("Auto-save directory doesn't exist. Disabling auto-save.");
            activate(false);
            return;
        }

        SessionExporter se = getExporter(asc);

        String name = se.getName();
        File file = new File(f, name);

        // An existing file with that name is left alone, and the session stays uncleared until a
        // run finds the name free.
        if (!file.exists()) {
            try {
                se.exportToFile(session, file);
                // The session is cleared only after a successful export. On IOException it keeps
                // everything for the next run.
                session.clear();
                System.gc();
                context.status("Auto-saved session.");
            } catch (IOException e) {
                context.error("Failed to auto-save session: " + e.getMessage());
            }
        }
    }

    private SessionExporter getExporter(AutoSaveTool.AutoSaveConfiguration asc) {
        // No configured exporter means SessionFileExporter, and an unknown class name falls back
        // to the first listed format.
        if (asc.getExporter() == null) {
            return new SessionFileExporter();
        } else {
            ExportFormat ef = findExportFormat(asc.getExporter());
            return ef == null ? new SessionFileExporter() : ef.createExporter();
        }
    }

    private void scheduleTimer(AutoSaveTool.AutoSaveConfiguration asc) {
        // Cancelling first keeps only one timer running. Each call starts a fresh schedule from
        // nextSaveTime, so any update restarts the countdown.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        Date nextSaveTime = nextSaveTime(asc);
        // Fixed rate keeps saves on the period grid even if one run starts late.
        timer.scheduleAtFixedRate(new AutoSaveTask(this), nextSaveTime, asc.getSavePeriod() * MILLIS_PER_MINUTE);
    }

    @Override
    public void update() {
        AutoSaveTool.AutoSaveConfiguration asc = (AutoSaveTool.AutoSaveConfiguration) getConfiguration();

        // On the first update only, the start-up preference overrides the saved enabled flag.
        if (!initialised) {
            initialised = true;
            asc.setToolEnabled(asc.isEnableOnStartup());
        }

        if (asc.isToolEnabled()) {
            boolean isActive = isActive();
            // Rescheduled even when already active, so a changed period or alignment takes effect.
            // Activation is fired only on the transition.
            scheduleTimer(asc);
            if (!isActive) {
                fireToolActivated();
            }
        } else if (isActive()) {
            timer.cancel();
            timer = null;
            fireToolDeactivated();
        }
    }

    /**
     * Built anew on each call. Order matters: the first entry is the fallback for findExportFormat
     * and the settings panel, and the combo box lists formats in this order.
     */
    final List<ExportFormat> getExportFormats() {
        List<ExportFormat> exportFormats = new ArrayList<>();
        exportFormats.add(new ExportFormat(SessionFileExporter.class, "Charles Session File", "serialized"));
        exportFormats.add(new ExportFormat(CsvExporter.class, "Comma Separated File", "csv"));
        exportFormats.add(new ExportFormat(TraceExporter.class, "HTTP Trace File", "trace"));
        exportFormats.add(new ExportFormat(XmlSummaryExporter.class, "XML Summary File", "xml-summary"));
        exportFormats.add(new ExportFormat(XmlSessionExporter.class, "XML Session File", "xml"));
        exportFormats.add(new ExportFormat(JsonSummaryExporter.class, "JSON Summary File", "json-summary"));
        exportFormats.add(new ExportFormat(SessionJsonExporter.class, "JSON Session File", "json"));
        exportFormats.add(new ExportFormat(HarExporter.class, "HTTP Archive", "har"));
        return exportFormats;
    }

    private ExportFormat findExportFormat(String className) {
        for (ExportFormat ef : getExportFormats()) {
            if (ef.getClassName().equals(className)) {
                return ef;
            }
        }
        // With no match this returns the first format, so it never returns null.
        return getExportFormats().get(0);
    }

    /**
     * Auto Save settings: where and how often the recording session is saved, the export format
     * (the exporter class name) and whether saving starts with the application.
     */
    public static class AutoSaveConfiguration extends AbstractEnabledToolConfiguration {
        /**
         * Folder path. autoSave disables the tool when it does not exist.
         */
        private String savePath;
        /** Minutes between saves */
        private int savePeriod = 30;
        /**
         * Align saves to multiples of the period past the hour instead of counting from now.
         */
        private boolean startOnMultiple;
        /**
         * Exporter class name as given by ExportFormat.getClassName. Null selects
         * SessionFileExporter.
         */
        private String exporter;
        /**
         * Copied into the enabled flag on the tool's first update.
         */
        private boolean enableOnStartup;

        public String getSavePath() {
            return savePath;
        }

        public void setSavePath(String savePath) {
            this.savePath = savePath;
        }

        public int getSavePeriod() {
            return savePeriod;
        }

        public void setSavePeriod(int savePeriod) {
            this.savePeriod = savePeriod;
        }

        public boolean isStartOnMultiple() {
            return startOnMultiple;
        }

        public void setStartOnMultiple(boolean startOnMultiple) {
            this.startOnMultiple = startOnMultiple;
        }

        public String getExporter() {
            return exporter;
        }

        public void setExporter(String exporter) {
            this.exporter = exporter;
        }

        public boolean isEnableOnStartup() {
            return enableOnStartup;
        }

        public void setEnableOnStartup(boolean enableOnStartup) {
            this.enableOnStartup = enableOnStartup;
        }
    }

    /**
     * Settings form: the folder to save to, the period in minutes, the format and the start-up
     * options.
     */
    static class MySettingsPanel extends EnabledToolSettingsPanel<AutoSaveConfiguration> {
        final AutoSaveTool tool;

        final JTextField tfPath = new JTextField();
        private final JTextField tfPeriod = new JTextField(4);
        private final JCheckBox cbStartOnMultiple = new JCheckBox("Save at multiples of the period past the hour");
        private final JComboBox<ExportFormat> cbFormat = new JComboBox<ExportFormat>();
        private final JCheckBox cbEnableOnStartup = new JCheckBox("Enable Auto Save on startup");

        public MySettingsPanel(AutoSaveTool tool, String name) {
            super(name, CharlesContext.getInstance().getBundle().getString("tools.AutoSave.blurb"));
            this.tool = tool;

            setHelp(ctx.getBundle().getString("tools.AutoSave.help"));

            // Filled in list order, so combo index i matches getExportFormats().get(i).
            for (ExportFormat ef : tool.getExportFormats()) {
                cbFormat.addItem(ef);
            }

            final JPanel pSettings = new EnableAwareJPanel(new MigLayout("wrap,fill,ins 0", "[label][fill,grow][]"));
            pSettings.add(new JLabel("Save to:"));
            pSettings.add(tfPath);
            JButton bBrowse = new JButton("Choose\u2026");
            // The Choose button is handled by an AutoSavePathListener that is given this panel and
            // the tool.
            bBrowse.addActionListener(new AutoSavePathListener(this, tool));
            pSettings.add(bBrowse);
            pSettings.add(new JLabel("Save every:"));
            pSettings.add(tfPeriod, "split 2, growx 0");
            pSettings.add(new JLabel("minutes"), "wrap");
            pSettings.add(cbStartOnMultiple, "skip, span");
            pSettings.add(new JLabel("Format:"));
            pSettings.add(cbFormat, "wrap");
            pSettings.add(cbEnableOnStartup, "skip, span");
            pMode.bindComponentEnabled(pSettings, false);
            add(pSettings);
        }

        @Override
        protected AutoSaveConfiguration getConfiguration() {
            return (AutoSaveConfiguration) tool.getConfiguration();
        }

        @Override
        protected AutoSaveConfiguration newConfiguration() {
            return new AutoSaveConfiguration();
        }

        @Override
        public boolean preSave() throws SettingsException {
            // The folder and period are only checked while the tool is enabled.
            if (pMode.isToolEnabled()) {
                // An empty path is rejected before the directory test, with its own message.
                if (tfPath.getText() == null || tfPath.getText().length() == 0) {
                    throw new SettingsException(null, "Please choose a directory to save to before enabling Auto Save.");
                }
                final File dir = new File(tfPath.getText());
                // The path must exist and be a directory, so a path to a regular file fails here.
                if (!dir.isDirectory()) {
                    throw new SettingsException(null, "The chosen save directory does not exist.");
                }
            }
            // The period is checked in every mode. It must parse as a positive int after trimming,
            // so " 15 " passes while "0" and "abc" are rejected.
            try {
                if (Integer.parseInt(tfPeriod.getText().trim()) <= 0) {
                    throw new SettingsException("Save every", "The period must be at least one minute");
                }
            } catch (NumberFormatException ex) {
                throw new SettingsException("Save every", ex.getMessage());
            }
            return super.preSave();
        }

        @Override
        protected void configurationUpdated() {
            // Reruns update so a new period, alignment or enabled state reschedules the timer.
            tool.update();
        }

        @Override
        protected void populate(AutoSaveConfiguration configuration) {
            configuration.setSavePath(tfPath.getText());
            // preSave has already checked that this parses.
            configuration.setSavePeriod(Integer.parseInt(tfPeriod.getText().trim()));
            configuration.setStartOnMultiple(cbStartOnMultiple.isSelected());
            ExportFormat ef = (ExportFormat) cbFormat.getSelectedItem();
            // No selection stores null, which autoSave treats as SessionFileExporter.
            configuration.setExporter(ef != null ? ef.getClassName() : null);
            configuration.setEnableOnStartup(cbEnableOnStartup.isSelected());
        }

        @Override
        protected void importConfiguration(AutoSaveConfiguration configuration) {
            tfPath.setText(configuration.getSavePath());
            tfPeriod.setText(Integer.toString(configuration.getSavePeriod()));
            cbStartOnMultiple.setSelected(configuration.isStartOnMultiple());
            // An unknown or unset exporter shows the first format, which is also what autoSave falls
            // back to.
            cbFormat.setSelectedIndex(0);
            for (int i = 0; i < cbFormat.getItemCount(); i++) {
                if (cbFormat.getItemAt(i).getClassName().equals(configuration.getExporter())) {
                    cbFormat.setSelectedIndex(i);
                }
            }
            cbEnableOnStartup.setSelected(configuration.isEnableOnStartup());
        }
    }
}
