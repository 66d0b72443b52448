/*
 * Builds the throttle form, a preset box with add and remove buttons above ten numeric fields, and
 * keeps the box and the fields in step. The preset box's item listener and the fields' shared
 * document listener each get this controller and the panel; typed text reaches onTextChanged,
 * which reads every field, asks the panel for a preset with the same setting and selects it or
 * Custom. The updating flag is set around every change the controller makes itself, so those
 * changes are not treated as user input. Custom presets are kept in the panel's customPresets list
 * and saved through saveCustomPresets as soon as they are added or removed.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottleSetting;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FormUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

/**
 * The throttle preset and the global throttle values of the throttle settings panel. Choosing a
 * preset fills in its values; editing a value selects the preset it matches, or Custom.
 */
class ThrottleSettingsController {
    /**
     * Custom goes into the box as a plain string rather than a ThrottlePreset, so the instanceof
     * tests never count it as removable.
     */
    private static final String CUSTOM = "Custom";

    final ThrottleSettingsPanel panel;

    /**
     * Set while the controller itself changes the fields or the preset box, so the listeners do
     * not react to those changes.
     */
    boolean updating;

    private final JPanel form = new EnableAwareJPanel(FormUtils.createFormLayout("ins 0"));
    /**
     * The box mixes the Custom string with ThrottlePreset objects, so the model is typed as
     * Object.
     */
    private final DefaultComboBoxModel<Object> presetModel = new DefaultComboBoxModel<Object>();
    private final JComboBox<Object> presets = new JComboBox<Object>(presetModel);
    private final JButton addPreset = new JButton("Add Preset…");
    private final JButton removePreset = new JButton("Remove Preset");
    private final JTextField bandwidthDown = new JTextField(7);
    private final JTextField bandwidthUp = new JTextField(7);
    private final JTextField utilisationDown = new JTextField(4);
    private final JTextField utilisationUp = new JTextField(4);
    private final JTextField latency = new JTextField(7);
    private final JTextField mtu = new JTextField(7);
    private final JTextField reliability = new JTextField(4);
    private final JTextField stability = new JTextField(4);
    private final JTextField lowQuality = new JTextField(4);
    private final JTextField highQuality = new JTextField(4);

    ThrottleSettingsController(final ThrottleSettingsPanel panel) {
        this.panel = panel;
        // The presets are loaded before any listener is added. DefaultComboBoxModel selects the
        // first element added to an empty model, so Custom starts out selected.
        resetPresets();

        form.add(new EnableAwareJLabel("Throttle preset:", presets));
        form.add(presets, "split 3, growx 0");
        form.add(addPreset, "growx 0");
        form.add(removePreset, "growx 0");
        addRow("Bandwidth (kbps):", bandwidthDown, bandwidthUp, "Download", "Upload");
        addRow("Utilisation (%):", utilisationDown, utilisationUp, "Download", "Upload");
        form.add(new EnableAwareJLabel("Round-trip latency (ms):", latency));
        form.add(latency, "growx 0");
        form.add(new EnableAwareJLabel("MTU (bytes):", mtu));
        form.add(mtu, "growx 0");
        form.add(new EnableAwareJLabel("Reliability (%):", reliability));
        form.add(reliability, "growx 0");
        form.add(new EnableAwareJLabel("Stability (%):", stability));
        form.add(stability, "growx 0");
        addRow("Unstable quality range (%):", lowQuality, highQuality, "Low", "High");

        // Listeners are attached only after the form and the preset list are complete, so building
        // the form triggers none of them.
        presets.addItemListener(new ThrottlePresetListener(this, panel));
        final DocumentListener documentListener = new ThrottleDocumentListener(this, panel);
        // A single listener serves all ten fields, so an edit in any field re-checks the whole
        // setting.
        for (final JTextField field : fields()) {
            field.getDocument().addDocumentListener(documentListener);
        }

        addPreset.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                addCustomPreset();
            }
        });
        removePreset.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                removeCustomPreset();
            }
        });
        // With Custom selected at this point, the remove button starts out disabled.
        refresh();
    }

    private void addRow(final String label, final JTextField first, final JTextField second, final String firstName, final String secondName) {
        form.add(new EnableAwareJLabel(label, first));
        form.add(first, "split 4, growx 0");
        form.add(new EnableAwareJLabel(firstName, first));
        form.add(second, "growx 0, gapleft u");
        form.add(new EnableAwareJLabel(secondName, second));
    }

    private JTextField[] fields() {
        return new JTextField[] { bandwidthDown, bandwidthUp, utilisationDown, utilisationUp, latency, mtu, reliability, stability,
                lowQuality, highQuality };
    }

    JPanel getPanel() {
        return form;
    }

    /**
     * The values in the fields, checked.
     */
    ThrottleSetting readConfiguration() throws SettingsException {
        final ThrottleSetting setting = new ThrottleSetting();
        setting.setBandwidthDown(readBandwidth("Download Bandwidth", bandwidthDown));
        setting.setBandwidthUp(readBandwidth("Upload Bandwidth", bandwidthUp));
        // Utilisation gets the bounds 1 and 100, while latency and MTU get 0 and
        // Integer.MAX_VALUE, so those two have no practical upper limit.
        setting.setUtilisationDown(panel.prefToInt("Download Utilisation", utilisationDown.getText(), 1, 100));
        setting.setUtilisationUp(panel.prefToInt("Upload Utilisation", utilisationUp.getText(), 1, 100));
        setting.setLatency(panel.prefToInt("Round-trip Latency", latency.getText(), 0, Integer.MAX_VALUE));
        setting.setMtu(panel.prefToInt("MTU", mtu.getText(), 0, Integer.MAX_VALUE));
        setting.setReliability(panel.prefToInt("Reliability", reliability.getText(), 0, 100));
        setting.setStability(panel.prefToInt("Stability", stability.getText(), 0, 100));
        // Both quality fields report under the same name, so an error points to the range row as a
        // whole.
        setting.setLowQuality(panel.prefToInt("Unstable Quality Range", lowQuality.getText(), 0, 100));
        setting.setHighQuality(panel.prefToInt("Unstable Quality Range", highQuality.getText(), 0, 100));
        // With low 80 and high 20 this throws; equal values pass. The first bad field throws
        // earlier, so later fields are not read.
        if (setting.getLowQuality() > setting.getHighQuality()) {
            throw new SettingsException("Unstable Quality Range", "The low value must not be larger than the high value.");
        }
        return setting;
    }

    /**
     * Bandwidth is parsed as a double, so fractional kbps values are accepted. A value such as -1
     * is rejected here with the field's name.
     */
    private double readBandwidth(final String field, final JTextField text) throws SettingsException {
        final double value = panel.prefToDouble(field, text.getText());
        if (value < 0) {
            throw new SettingsException(field, "Please enter a number larger than or equal to 0");
        }
        return value;
    }

    /**
     * Shows a setting and selects the preset it matches.
     */
    void setThrottleSetting(final ThrottleSetting setting) {
        // A null setting leaves the fields as they are, but the box is still matched to their
        // current text.
        if (setting != null) {
            applySetting(setting);
        }
        selectMatchingPreset();
    }

    /**
     * Selects an item of the preset box, which applies it if it is a preset.
     */
    void setValue(final Object value) {
        presets.setSelectedItem(value);
    }

    void addPreset(final ThrottlePreset preset) {
        // The flag is set because adding to the model can change its selection, and listeners must
        // not act on that.
        updating = true;
        try {
            presetModel.addElement(preset);
        } finally {
            updating = false;
        }
    }

    /**
     * Leaves only Custom and the built-in presets in the preset box.
     */
    void resetPresets() {
        updating = true;
        try {
            // Clearing the model also clears its selection, so the Custom string added next
            // becomes selected again.
            presetModel.removeAllElements();
            presetModel.addElement(CUSTOM);
            for (final ThrottlePreset preset : ThrottlingConfiguration.PRESETS) {
                presetModel.addElement(preset);
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Fills the fields with the values of a setting.
     */
    void applySetting(final ThrottleSetting setting) {
        updating = true;
        try {
            // Bandwidth is a double and is formatted by the panel. The integer values use
            // String.valueOf.
            bandwidthDown.setText(panel.formatNumber(setting.getBandwidthDown()));
            bandwidthUp.setText(panel.formatNumber(setting.getBandwidthUp()));
            utilisationDown.setText(String.valueOf(setting.getUtilisationDown()));
            utilisationUp.setText(String.valueOf(setting.getUtilisationUp()));
            latency.setText(String.valueOf(setting.getLatency()));
            mtu.setText(String.valueOf(setting.getMtu()));
            reliability.setText(String.valueOf(setting.getReliability()));
            stability.setText(String.valueOf(setting.getStability()));
            lowQuality.setText(String.valueOf(setting.getLowQuality()));
            highQuality.setText(String.valueOf(setting.getHighQuality()));
        } finally {
            updating = false;
        }
        // Only the remove button is updated here. Choosing a matching preset is left to callers
        // such as setThrottleSetting.
        refresh();
    }

    /**
     * Only a custom preset can be removed.
     */
    void refresh() {
        final Object selected = presets.getSelectedItem();
        // The Custom string leaves the button disabled, and so does a PermanentThrottlePreset. A
        // preset the user added enables it.
        removePreset.setEnabled(selected instanceof ThrottlePreset && !(selected instanceof ThrottlingConfiguration.PermanentThrottlePreset));
    }

    /**
     * A value typed by the user selects the preset the values now match, or Custom.
     */
    void onTextChanged() {
        // applySetting and the other internal edits run with updating set, so only typing by the
        // user gets past this test.
        if (!updating) {
            selectMatchingPreset();
        }
    }

    private void selectMatchingPreset() {
        ThrottleSetting setting;
        try {
            setting = readConfiguration();
        } catch (SettingsException e) {
            // Half-typed or out-of-range input gives a null setting. The null is still passed to
            // findPresetBySetting, and when that returns null Custom is selected.
            setting = null;
        }
        final ThrottlePreset preset = panel.findPresetBySetting(setting);
        // Without the flag, the item listener would treat this selection like a user's choice of
        // preset, which setValue's comment says applies it to the fields.
        updating = true;
        try {
            presets.setSelectedItem(preset != null ? preset : CUSTOM);
        } finally {
            updating = false;
        }
        refresh();
    }

    private void addCustomPreset() {
        final ThrottleSetting setting;
        try {
            // The values are checked before a name is asked for, so invalid values never become a
            // preset.
            setting = readConfiguration();
        } catch (SettingsException e) {
            // The field name is put in front of the message when there is one, for example
            // "Unstable Quality Range: The low value must not be larger than the high value."
            ExtendedJOptionPane.showMessage(form, (e.getField() != null ? e.getField() + ": " : "") + e.getMessage(), "Throttle Preset",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        final String name = JOptionPane.showInputDialog(form, "Preset name:", "Add Throttle Preset", JOptionPane.QUESTION_MESSAGE);
        // A cancelled dialog returns null and ends the add. A blank name ends it too.
        if (name == null || name.trim().length() == 0) {
            return;
        }
        // The trimmed name is used both for the duplicate check and for the new preset, so the two
        // always agree.
        if (panel.hasPresetNamed(name.trim())) {
            ExtendedJOptionPane.showMessage(form, "A preset named \"" + name.trim() + "\" already exists.", "Throttle Preset",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        final ThrottlePreset preset = new ThrottlePreset(name.trim(), setting);
        panel.customPresets.add(preset);
        addPreset(preset);
        // The fields already hold this preset's values, so the preset is selected with the
        // listeners kept quiet.
        updating = true;
        try {
            presets.setSelectedItem(preset);
        } finally {
            updating = false;
        }
        refresh();
        panel.saveCustomPresets();
    }

    private void removeCustomPreset() {
        final Object selected = presets.getSelectedItem();
        // This is the same test refresh uses for the button, so Custom and permanent presets are
        // never removed here.
        if (selected instanceof ThrottlePreset && !(selected instanceof ThrottlingConfiguration.PermanentThrottlePreset)) {
            panel.customPresets.remove(selected);
            updating = true;
            try {
                presetModel.removeElement(selected);
                // Custom is selected after the removal, and the fields keep the removed preset's
                // values.
                presets.setSelectedItem(CUSTOM);
            } finally {
                updating = false;
            }
            refresh();
            // The change is saved straight away rather than when the dialog is saved.
            panel.saveCustomPresets();
        }
    }
}
