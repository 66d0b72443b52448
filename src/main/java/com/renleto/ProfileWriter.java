package com.renleto;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.util.FileWriteAction;
import com.xk72.util.XmlUtils;

import java.io.File;
import java.io.IOException;

/**
 * Writes a profile: the configuration as an export, without the startup, user interface and gist
 * sections. Passed to StreamUtils.writeAtomically, which supplies the file to write.
 */
class ProfileWriter implements FileWriteAction {
    /**
     * The reference is kept, not copied, so changes made before the write show in the profile.
     */
    final CharlesConfiguration configuration;

    ProfileWriter(CharlesConfiguration model) {
        this.configuration = model;
    }

    @Override
    public void writeTo(File file) throws IOException {
        // The export is built when the write runs, so it reflects the configuration at that moment
        // rather than at construction.
        XmlUtils.writeToFile(file, ConfigurationManager.createExport(configuration));
    }
}
