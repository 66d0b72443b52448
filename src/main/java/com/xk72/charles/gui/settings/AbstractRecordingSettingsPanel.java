package com.xk72.charles.gui.settings;

import com.xk72.charles.config.RecordingConfiguration;

/**
 * One tab of the recording settings; each tab edits its own part of the recording configuration.
 */
abstract class AbstractRecordingSettingsPanel extends AbstractImportExportSettingsPanel<RecordingConfiguration> {
    final RecordingSettingsPanel recordingSettings;

    AbstractRecordingSettingsPanel(final RecordingSettingsPanel owner, final String title) {
        super(title);
        this.recordingSettings = owner;
    }

    @Override
    protected RecordingConfiguration getConfiguration() {
        // Every tab reads and writes the same shared recording configuration, each its own part.
        return ctx.getConfiguration().getRecordingConfiguration();
    }

    @Override
    protected RecordingConfiguration newConfiguration() {
        // Exports start from a new, default configuration.
        return new RecordingConfiguration();
    }
}
